// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.g;

import com.google.android.exoplayer2.k_2;

/** Track group: a length, a(i) format. */
public class o {
    public final int a;
    private final k_2[] formats;

    public o(k_2... formats) {
        this.formats = formats;
        a = formats.length;
    }

    public k_2 a(int index) {
        return formats[index];
    }
}
