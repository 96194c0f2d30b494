// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

/** Extractor media source (progressive streams and files). */
public class ExtractorMediaSource extends MediaSource {
    /** Event listener handed to the source (never called by the stand-in). */
    public interface EventListener {
    }

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
                                DefaultExtractorsFactory extractorsFactory, Handler eventHandler,
                                EventListener eventListener) {
        // The extractors factory, event handler and listener are ignored, so no load events are
        // reported, unlike ExoPlayer.
        super(uri, dataSourceFactory);
    }
}
