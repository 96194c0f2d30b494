// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.g;

/** Track group array: b length, a(i) group. */
public class p {
    public final int b;
    private final o[] groups;

    public p(o... groups) {
        this.groups = groups;
        b = groups.length;
    }

    public o a(int index) {
        return groups[index];
    }
}
