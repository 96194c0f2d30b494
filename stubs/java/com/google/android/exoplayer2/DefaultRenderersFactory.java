// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2;

import android.content.Context;

/** Renderers factory (no renderers: nothing is decoded). */
public class DefaultRenderersFactory {
    /**
     * All arguments are ignored, while ExoPlayer's factory builds its decoding renderers from
     * them.
     */
    public DefaultRenderersFactory(Context context, Object drmSessionManager, int extensionRendererMode) {
    }
}
