// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/** Player view for the layouts: keeps its player and resize mode, holds the subtitle view. */
public class SimpleExoPlayerView extends FrameLayout {
    private final SubtitleView subtitleView;
    private SimpleExoPlayer player;
    private int resizeMode;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        subtitleView = new SubtitleView(context);
        addView(subtitleView);
    }

    public void setPlayer(SimpleExoPlayer player) {
        // Only stored; ExoPlayer's view also attaches the player's video output and controls.
        this.player = player;
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }

    public void setResizeMode(int resizeMode) {
        // Only stored; nothing is resized.
        this.resizeMode = resizeMode;
    }

    public int getResizeMode() {
        return resizeMode;
    }
}
