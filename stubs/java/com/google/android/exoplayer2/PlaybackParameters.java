// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2;

/** Playback parameters handed to the listener (never filled by the stand-in). */
public class PlaybackParameters {
}
