// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.g.d;

import com.google.android.exoplayer2.j.f;

/** Holder of the SmoothStreaming chunk source factory. */
public final class a_2 {
    private a_2() {
    }

    public static final class a_3 {
        public a_3(f.a_2 dataSourceFactory) {
        }
    }
}
