// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/** DASH media source. */
public class DashMediaSource extends MediaSource {
    public DashMediaSource(Uri uri, DataSource.Factory manifestDataSourceFactory,
                           DefaultDashChunkSource.Factory chunkSourceFactory, Handler eventHandler,
                           AdaptiveMediaSourceEventListener eventListener) {
        // Ignores chunk factory, handler and listener, which ExoPlayer's source uses.
        super(uri, manifestDataSourceFactory);
    }
}
