package eu.qualevel.atv.player;

import com.google.android.exoplayer2.i.c;

// Track selector the player activities create
public class TrackSelectorImpl extends c {
    public TrackSelectorImpl() {
    }
}
