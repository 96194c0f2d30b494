// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2;

import java.io.IOException;

/** Player error. Field a: 0 source, 1 renderer. */
public class e_2 extends Exception {
    public final int a;

    public e_2(int type, Exception cause) {
        super(cause);
        a = type;
    }

    /** The source's exception (type 0). */
    public IOException a() {
        return (IOException) getCause();
    }

    /** The renderer's exception (type 1). */
    public Exception b() {
        return (Exception) getCause();
    }
}
