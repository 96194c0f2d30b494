// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.util;

import android.net.Uri;

import java.util.Locale;

/** Content type of a URI or file name: 0 DASH, 1 SmoothStreaming, 2 HLS, 3 other. */
public final class Util {
    private Util() {
    }

    public static int inferContentType(Uri uri) {
        String path = uri.getPath();
        return path == null ? 3 : inferContentType(path);
    }

    public static int inferContentType(String fileName) {
        String name = fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".mpd")) {
            return 0;
        }
        if (name.endsWith(".ism") || name.endsWith(".isml") || name.matches(".*\\.isml?/manifest")) {
            return 1;
        }
        if (name.endsWith(".m3u8")) {
            return 2;
        }
        return 3;
    }
}
