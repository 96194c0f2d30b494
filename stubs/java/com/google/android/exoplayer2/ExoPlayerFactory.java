// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/** Makes the player. */
public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
                                                    DefaultTrackSelector trackSelector,
                                                    DefaultLoadControl loadControl) {
        // The renderers factory and load control are ignored, and only the track selector reaches
        // the player.
        return new SimpleExoPlayer(trackSelector);
    }
}
