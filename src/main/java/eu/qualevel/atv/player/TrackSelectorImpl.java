/*
 * Adds nothing to DefaultTrackSelector; its no-argument constructor only calls the parent's
 * default one.
 */
package eu.qualevel.atv.player;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

// Track selector the player activities create
public class TrackSelectorImpl extends DefaultTrackSelector {
    public TrackSelectorImpl() {
    }
}
