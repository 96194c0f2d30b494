// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.net.URLConnection;

/** Data source: opens a URI (a failed or non-2xx answer is an IOException); its factory makes one. */
public interface DataSource {
    /**
     * ExoPlayer opens a DataSpec, returning its length.
     */
    URLConnection open(Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
