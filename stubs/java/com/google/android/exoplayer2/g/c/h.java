// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.g.c;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.g.i;
import com.google.android.exoplayer2.j.f;

/** HLS media source. */
public class h extends i {
    public h(Uri uri, f.a_2 dataSourceFactory, Handler eventHandler, i.a_2 eventListener) {
        super(uri, dataSourceFactory);
    }
}
