// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

/** Track group: its length and the format of each track. */
public class TrackGroup {
    public final int length;
    private final Format[] formats;

    /**
     * Empty formats pass here; ExoPlayer rejects them.
     */
    public TrackGroup(Format... formats) {
        this.formats = formats;
        length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }
}
