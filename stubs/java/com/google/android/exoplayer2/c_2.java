// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.j.j;

/** Load control: buffer sizes in ms (kept, nothing is buffered here). */
public class c_2 {
    public c_2(j allocator, int minBufferMs, int maxBufferMs, int playbackBufferMs, int rebufferMs) {
    }
}
