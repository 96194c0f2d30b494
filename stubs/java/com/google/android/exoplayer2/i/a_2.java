// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.i;

import com.google.android.exoplayer2.j.k;

/** Adaptive track selection; a_3 its factory. */
public abstract class a_2 implements f {
    public static class a_3 implements f.a_2 {
        public a_3(k bandwidthMeter) {
        }
    }
}
