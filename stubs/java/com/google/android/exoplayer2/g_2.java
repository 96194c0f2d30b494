// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.i.c;

/** Makes the player. */
public final class g_2 {
    private g_2() {
    }

    public static w a(d_2 renderersFactory, c trackSelector, c_2 loadControl) {
        return new w(trackSelector);
    }
}
