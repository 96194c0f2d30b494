// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2;

import java.io.IOException;

/** Player error. Its type: 0 source, 1 renderer. */
public class ExoPlaybackException extends Exception {
    public final int type;

    public ExoPlaybackException(int type, Exception cause) {
        super(cause);
        this.type = type;
    }

    /** The source's exception (type 0). */
    public IOException getSourceException() {
        // The type is not checked here, while ExoPlayer throws IllegalStateException when the type
        // is not source.
        return (IOException) getCause();
    }

    /** The renderer's exception (type 1). */
    public Exception getRendererException() {
        return (Exception) getCause();
    }
}
