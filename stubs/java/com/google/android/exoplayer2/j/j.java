// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.j;

/** Buffer allocator (nothing is allocated). */
public class j {
    public j(boolean trimOnReset, int individualAllocationSize) {
    }
}
