// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Track selector: keeps overrides and disabled renderers, and the tracks of the last prepared source. */
public class DefaultTrackSelector {
    private final Map<Integer, MappingTrackSelector.SelectionOverride> overrides = new HashMap<>();
    private final Set<Integer> disabled = new HashSet<>();
    private MappingTrackSelector.MappedTrackInfo mapped;

    /** Mapped info of the last prepared tracks, null before. */
    public MappingTrackSelector.MappedTrackInfo getCurrentMappedTrackInfo() {
        return mapped;
    }

    public void setSelectionOverride(int rendererIndex, TrackGroupArray groups,
                                     MappingTrackSelector.SelectionOverride override) {
        // Groups are ignored, so there is one override per renderer here, while ExoPlayer keys
        // overrides by renderer and groups and then reselects tracks.
        overrides.put(rendererIndex, override);
    }

    public void setRendererDisabled(int rendererIndex, boolean disabled) {
        // Only stored; ExoPlayer also reselects tracks.
        if (disabled) {
            this.disabled.add(rendererIndex);
        } else {
            this.disabled.remove(rendererIndex);
        }
    }

    /** Called by the player with the groups per renderer of a prepared source. */
    public void onTracks(TrackGroupArray[] groups) {
        mapped = new MappingTrackSelector.MappedTrackInfo(groups);
    }

    public MappingTrackSelector.SelectionOverride getOverride(int rendererIndex) {
        return overrides.get(rendererIndex);
    }

    public boolean isDisabled(int rendererIndex) {
        return disabled.contains(rendererIndex);
    }
}
