// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.g.b;

/** Holder of the DASH chunk source factory. */
public final class f {
    private f() {
    }

    public static final class a_2 {
        public a_2(com.google.android.exoplayer2.j.f.a_2 dataSourceFactory) {
        }
    }
}
