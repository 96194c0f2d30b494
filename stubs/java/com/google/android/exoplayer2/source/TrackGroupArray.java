// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.source;

/** Track group array: its length and each group. */
public class TrackGroupArray {
    public final int length;
    private final TrackGroup[] groups;

    public TrackGroupArray(TrackGroup... groups) {
        this.groups = groups;
        length = groups.length;
    }

    public TrackGroup get(int index) {
        return groups[index];
    }
}
