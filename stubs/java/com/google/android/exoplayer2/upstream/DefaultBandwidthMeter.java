// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.upstream;

/** Bandwidth meter (nothing is measured). */
public class DefaultBandwidthMeter {
}
