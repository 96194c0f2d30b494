// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.mediacodec;

/** Holder of the decoder initialization exception (never thrown: nothing is decoded). */
public final class MediaCodecRenderer {
    /**
     * This is a holder that cannot be instantiated here, while in ExoPlayer MediaCodecRenderer is
     * an abstract renderer class.
     */
    private MediaCodecRenderer() {
    }

    /** Decoder initialization failure; decoderName is null when there is none. */
    public static class DecoderInitializationException extends Exception {
        public final String mimeType;
        public final boolean secureDecoderRequired;
        public final String decoderName;

        public DecoderInitializationException(String message, Throwable cause, String mimeType,
                                              boolean secureDecoderRequired, String decoderName) {
            super(message, cause);
            this.mimeType = mimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.decoderName = decoderName;
        }
    }
}
