// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.g;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.d.c_2;
import com.google.android.exoplayer2.j.f;

/** Extractor media source (progressive streams and files). */
public class g extends i {
    public g(Uri uri, f.a_2 dataSourceFactory, c_2 extractorsFactory, Handler eventHandler, i.a_2 eventListener) {
        super(uri, dataSourceFactory);
    }
}
