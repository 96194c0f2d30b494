// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.upstream;

/** Buffer allocator (nothing is allocated). */
public class DefaultAllocator {
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    }
}
