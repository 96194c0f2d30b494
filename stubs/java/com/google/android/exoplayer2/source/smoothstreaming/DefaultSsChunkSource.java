// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

/** Holder of the SmoothStreaming chunk source factory. */
public final class DefaultSsChunkSource {
    private DefaultSsChunkSource() {
    }

    public static final class Factory {
        /**
         * Drops the argument, which ExoPlayer keeps.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
