// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.g.p;

/** Holder of the player listener; states: 1 idle, 2 buffering, 3 ready, 4 ended. */
public interface r {
    interface a_2 {
        void a(boolean isLoading);

        void a(boolean playWhenReady, int state);

        void b_(int reason);

        void a();

        void a(q parameters);

        void a(x timeline, Object manifest);

        void a(e_2 error);

        void a(p trackGroups, com.google.android.exoplayer2.i.g trackSelections);
    }
}
