package eu.qualevel.atv.player;

import com.google.android.exoplayer2.g.i;

// Listener handed to the media sources
public interface PlayerEventListener extends i.a_2 {
}
