// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2;

/** Track format (-1 or null when unknown). */
public class Format {
    public final String sampleMimeType;
    public final int width;
    public final int height;
    public final int channelCount;
    public final String language;

    public Format(String sampleMimeType, int width, int height, int channelCount, String language) {
        this.sampleMimeType = sampleMimeType;
        this.width = width;
        this.height = height;
        this.channelCount = channelCount;
        this.language = language;
    }
}
