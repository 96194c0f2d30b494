// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2;

/** Track format: f mime type, j width, k height, r channels, y language (-1 or null when unknown). */
public class k_2 {
    public final String f;
    public final int j;
    public final int k;
    public final int r;
    public final String y;

    public k_2(String mimeType, int width, int height, int channels, String language) {
        f = mimeType;
        j = width;
        k = height;
        r = channels;
        y = language;
    }
}
