// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

/** Load control: buffer sizes in ms (kept, nothing is buffered here). */
public class DefaultLoadControl {
    /**
     * Every argument is ignored, while ExoPlayer's load control sizes its buffering from them.
     */
    public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                              int bufferForPlaybackAfterRebufferMs) {
    }
}
