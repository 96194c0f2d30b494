// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.g.b;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.g.i;

/** DASH media source. */
public class c extends i {
    public c(Uri uri, com.google.android.exoplayer2.j.f.a_2 manifestDataSourceFactory, f.a_2 chunkSourceFactory,
             Handler eventHandler, i.a_2 eventListener) {
        super(uri, manifestDataSourceFactory);
    }
}
