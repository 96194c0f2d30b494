// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.g.d;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.g.i;

/** SmoothStreaming media source. */
public class d extends i {
    public d(Uri uri, com.google.android.exoplayer2.j.f.a_2 manifestDataSourceFactory,
             com.google.android.exoplayer2.g.d.a_2.a_3 chunkSourceFactory,
             Handler eventHandler, i.a_2 eventListener) {
        super(uri, manifestDataSourceFactory);
    }
}
