// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.i;

import com.google.android.exoplayer2.g.p;

/** Holder of the mapped track info (a_2) and the selection override (b_2). */
public final class e {
    private e() {
    }

    /** Mapped tracks: a renderer count, a(i) groups of renderer i (1 audio, 2 video, 3 text). */
    public static class a_2 {
        public final int a;
        private final p[] groups;

        public a_2(p[] groups) {
            this.groups = groups;
            a = groups.length;
        }

        public p a(int rendererIndex) {
            return groups[rendererIndex];
        }

        /** Support of a track type: 0 no tracks, 2 tracks (all playable here; 1 would be unsupported). */
        public int c(int trackType) {
            return trackType >= 0 && trackType < a && groups[trackType].b > 0 ? 2 : 0;
        }
    }

    /** Selection override: one track of one group. */
    public static class b_2 {
        public final f.a_2 factory;
        public final int groupIndex;
        public final int trackIndex;

        public b_2(f.a_2 factory, int groupIndex, int trackIndex) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
        }
    }
}
