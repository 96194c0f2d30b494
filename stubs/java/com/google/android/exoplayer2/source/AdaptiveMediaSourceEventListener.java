// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.source;

/** Event listener handed to the DASH, SmoothStreaming and HLS sources (never called by the stand-in). */
public interface AdaptiveMediaSourceEventListener {
}
