// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.mediacodec;

/** Holder of the decoder query exception. */
public final class MediaCodecUtil {
    private MediaCodecUtil() {
    }

    /** Failure to query the device's decoders (never thrown: nothing is decoded). */
    public static class DecoderQueryException extends Exception {
    }
}
