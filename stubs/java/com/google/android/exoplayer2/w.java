// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.g.i;
import com.google.android.exoplayer2.g.o;
import com.google.android.exoplayer2.g.p;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The player. Preparing a source reports buffering, opens the source on a background thread and then
 * reports its tracks and ready, or a source error. Listener calls run on the main looper.
 */
public class w {
    private final com.google.android.exoplayer2.i.c trackSelector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<r.a_2> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private float volume = 1f;
    private int state = 1;
    // Bumped by every prepare and by release: deliveries of an older one are dropped
    private int generation;
    private boolean seekable;
    private k_2 videoFormat;
    private long positionMs;
    private long playingSinceMs = -1;

    w(com.google.android.exoplayer2.i.c trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void a(r.a_2 listener) {
        listeners.add(listener);
    }

    public boolean b() {
        return playWhenReady;
    }

    public void a(boolean playWhenReady) {
        stopClock();
        this.playWhenReady = playWhenReady;
        startClock();
    }

    public void a(float volume) {
        this.volume = volume;
    }

    /** Prepare: replaces the current source. */
    public void a(final i source) {
        final int gen = ++generation;
        stopClock();
        state = 2;
        positionMs = 0;
        seekable = false;
        videoFormat = null;
        mainHandler.post(() -> deliver(gen, l -> l.a(playWhenReady, 2)));
        Thread loader = new Thread(() -> {
            try {
                p[] groups = source.a();
                boolean canSeek = source.b();
                mainHandler.post(() -> onReady(gen, groups, canSeek));
            } catch (IOException ex) {
                mainHandler.post(() -> onError(gen, ex));
            }
        }, "player-load");
        loader.setDaemon(true);
        loader.start();
    }

    private void onReady(int gen, p[] groups, boolean canSeek) {
        if (gen != generation) {
            return;
        }
        state = 3;
        seekable = canSeek;
        videoFormat = groups[2].b > 0 ? groups[2].a(0).a(0) : null;
        trackSelector.onTracks(groups);
        List<o> all = new ArrayList<>();
        for (p rendererGroups : groups) {
            for (int g = 0; g < rendererGroups.b; g++) {
                all.add(rendererGroups.a(g));
            }
        }
        p trackGroups = new p(all.toArray(new o[0]));
        startClock();
        deliver(gen, l -> l.a(trackGroups, new com.google.android.exoplayer2.i.g()));
        deliver(gen, l -> l.a(playWhenReady, 3));
    }

    private void onError(int gen, IOException ex) {
        if (gen != generation) {
            return;
        }
        state = 1;
        deliver(gen, l -> l.a(new e_2(0, ex)));
        deliver(gen, l -> l.a(playWhenReady, 1));
    }

    private void deliver(int gen, Consumer<r.a_2> call) {
        for (r.a_2 listener : new ArrayList<>(listeners)) {
            if (gen != generation) {
                return;
            }
            call.accept(listener);
        }
    }

    /** Release: stops pending deliveries. */
    public void d() {
        generation++;
        listeners.clear();
        stopClock();
        state = 1;
    }

    /** Window index. */
    public int e() {
        return 0;
    }

    /** Seekable: a playlist with an end or a body of known length. */
    public boolean i() {
        return seekable;
    }

    /** Position in ms: grows while ready and playing. */
    public long g() {
        return positionMs + (playingSinceMs >= 0 ? SystemClock.elapsedRealtime() - playingSinceMs : 0);
    }

    /** Video format (the first variant with a resolution), null when none. */
    public k_2 n() {
        return videoFormat;
    }

    private void startClock() {
        if (state == 3 && playWhenReady && playingSinceMs < 0) {
            playingSinceMs = SystemClock.elapsedRealtime();
        }
    }

    private void stopClock() {
        positionMs = g();
        playingSinceMs = -1;
    }
}
