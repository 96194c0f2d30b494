// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.e;

/** Holder of the decoder initialization exception (never thrown: nothing is decoded). */
public final class b_2 {
    private b_2() {
    }

    /** Decoder initialization failure: a mime type, b secure decoder wanted, c decoder name (null when none). */
    public static class a_2 extends Exception {
        public final String a;
        public final boolean b;
        public final String c;

        public a_2(String message, Throwable cause, String mimeType, boolean secureDecoderRequired, String decoderName) {
            super(message, cause);
            a = mimeType;
            b = secureDecoderRequired;
            c = decoderName;
        }
    }
}
