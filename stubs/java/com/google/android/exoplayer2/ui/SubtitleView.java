// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.View;

import java.util.List;

/** Subtitle view: keeps the cues it is given (null clears them). */
public class SubtitleView extends View {
    private List<?> cues;

    public SubtitleView(Context context) {
        super(context);
    }

    public void setCues(List<?> cues) {
        // Only stored; ExoPlayer's view redraws with them.
        this.cues = cues;
    }
}
