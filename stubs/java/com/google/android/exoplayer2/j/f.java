// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.j;

import android.net.Uri;

import java.io.IOException;
import java.net.URLConnection;

/** Data source: opens a URI (a failed or non-2xx answer is an IOException); a_2 makes one. */
public interface f {
    URLConnection a(Uri uri) throws IOException;

    interface a_2 {
        f a();
    }
}
