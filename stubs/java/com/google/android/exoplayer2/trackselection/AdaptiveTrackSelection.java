// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/** Adaptive track selection, with its factory. */
public abstract class AdaptiveTrackSelection implements TrackSelection {
    public static class Factory implements TrackSelection.Factory {
        /**
         * Drops the meter ExoPlayer adapts bitrate with.
         */
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
