// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The player. Preparing a source reports buffering, opens the source on a background thread and then
 * reports its tracks and ready, or a source error. Listener calls run on the main looper.
 */
public class SimpleExoPlayer {
    private final DefaultTrackSelector trackSelector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private float volume = 1f;
    private int state = 1;
    // Bumped by every prepare and by release: deliveries of an older one are dropped
    private int generation;
    private boolean seekable;
    private Format videoFormat;
    private long positionMs;
    private long playingSinceMs = -1;

    SimpleExoPlayer(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        stopClock();
        this.playWhenReady = playWhenReady;
        startClock();
    }

    public void setVolume(float volume) {
        // The volume is only stored, because no audio is output here.
        this.volume = volume;
    }

    /** Replaces the current source. */
    public void prepare(final MediaSource source) {
        // Unlike ExoPlayer, nothing is decoded or played here: the source is only opened to read
        // its track list, and state 4 (ended) is never reached.
        final int gen = ++generation;
        stopClock();
        state = 2;
        positionMs = 0;
        seekable = false;
        videoFormat = null;
        mainHandler.post(() -> deliver(gen, l -> l.onPlayerStateChanged(playWhenReady, 2)));
        Thread loader = new Thread(() -> {
            try {
                TrackGroupArray[] groups = source.loadTrackGroups();
                boolean canSeek = source.isSeekable();
                mainHandler.post(() -> onReady(gen, groups, canSeek));
            } catch (IOException ex) {
                mainHandler.post(() -> onError(gen, ex));
            }
        }, "player-load");
        loader.setDaemon(true);
        loader.start();
    }

    private void onReady(int gen, TrackGroupArray[] groups, boolean canSeek) {
        if (gen != generation) {
            return;
        }
        state = 3;
        seekable = canSeek;
        videoFormat = groups[2].length > 0 ? groups[2].get(0).getFormat(0) : null;
        trackSelector.onTracks(groups);
        List<TrackGroup> all = new ArrayList<>();
        for (TrackGroupArray rendererGroups : groups) {
            for (int g = 0; g < rendererGroups.length; g++) {
                all.add(rendererGroups.get(g));
            }
        }
        TrackGroupArray trackGroups = new TrackGroupArray(all.toArray(new TrackGroup[0]));
        startClock();
        deliver(gen, l -> l.onTracksChanged(trackGroups, new TrackSelectionArray()));
        deliver(gen, l -> l.onPlayerStateChanged(playWhenReady, 3));
    }

    private void onError(int gen, IOException ex) {
        if (gen != generation) {
            return;
        }
        state = 1;
        deliver(gen, l -> l.onPlayerError(new ExoPlaybackException(0, ex)));
        deliver(gen, l -> l.onPlayerStateChanged(playWhenReady, 1));
    }

    private void deliver(int gen, Consumer<Player.EventListener> call) {
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            if (gen != generation) {
                return;
            }
            call.accept(listener);
        }
    }

    /** Stops pending deliveries. */
    public void release() {
        generation++;
        listeners.clear();
        stopClock();
        state = 1;
    }

    /**
     * This is always 0 here, while ExoPlayer reports the playing window of its timeline.
     */
    public int getCurrentWindowIndex() {
        return 0;
    }

    /** Seekable: a playlist with an end or a body of known length. */
    public boolean isCurrentWindowSeekable() {
        return seekable;
    }

    /** Position in ms: grows while ready and playing. */
    public long getCurrentPosition() {
        // The position is counted from the wall clock while ready and playing, not from decoded
        // media, so it keeps growing past the media's end, unlike ExoPlayer.
        return positionMs + (playingSinceMs >= 0 ? SystemClock.elapsedRealtime() - playingSinceMs : 0);
    }

    /** Video format (the first variant with a resolution), null when none. */
    public Format getVideoFormat() {
        return videoFormat;
    }

    private void startClock() {
        if (state == 3 && playWhenReady && playingSinceMs < 0) {
            playingSinceMs = SystemClock.elapsedRealtime();
        }
    }

    private void stopClock() {
        positionMs = getCurrentPosition();
        playingSinceMs = -1;
    }
}
