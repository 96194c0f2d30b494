// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.trackselection;

/** Track selections handed to the tracks-changed callback (empty: nothing is rendered). */
public class TrackSelectionArray {
}
