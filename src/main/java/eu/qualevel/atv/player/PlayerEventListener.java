package eu.qualevel.atv.player;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;

// Listener handed to the media sources
public interface PlayerEventListener extends AdaptiveMediaSourceEventListener, ExtractorMediaSource.EventListener {
}
