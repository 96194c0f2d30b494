// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2;

/** Timeline handed to the listener (never filled by the stand-in). */
public class Timeline {
}
