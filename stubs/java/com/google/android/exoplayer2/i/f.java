// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.i;

/** Track selection, with its factory a_2. */
public interface f {
    interface a_2 {
    }
}
