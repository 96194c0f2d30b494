// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.e.d;

/** Failure to query the device's decoders (never thrown: nothing is decoded). */
public class b_2 extends Exception {
}
