// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

/** Holder of the DASH chunk source factory. */
public final class DefaultDashChunkSource {
    private DefaultDashChunkSource() {
    }

    public static final class Factory {
        /**
         * Drops the argument, which ExoPlayer keeps.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
