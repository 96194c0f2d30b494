// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.trackselection;

/** Track selection, with its factory. */
public interface TrackSelection {
    interface Factory {
    }
}
