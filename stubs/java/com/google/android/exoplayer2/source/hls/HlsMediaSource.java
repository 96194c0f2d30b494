// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/** HLS media source. */
public class HlsMediaSource extends MediaSource {
    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler,
                          AdaptiveMediaSourceEventListener eventListener) {
        // Ignores handler and listener, which ExoPlayer uses for events.
        super(uri, dataSourceFactory);
    }
}
