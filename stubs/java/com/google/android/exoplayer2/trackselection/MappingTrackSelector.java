// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

/** Holder of the mapped track info and the selection override. */
public final class MappingTrackSelector {
    private MappingTrackSelector() {
    }

    /** Mapped tracks: the renderer count and the groups of each renderer (1 audio, 2 video, 3 text). */
    public static class MappedTrackInfo {
        public final int length;
        private final TrackGroupArray[] groups;

        public MappedTrackInfo(TrackGroupArray[] groups) {
            this.groups = groups;
            length = groups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return groups[rendererIndex];
        }

        /** Support of a track type: 0 no tracks, 2 tracks (all playable here; 1 would be unsupported). */
        public int getTrackTypeRendererSupport(int trackType) {
            // Treats the track type as a renderer index and any track as playable; ExoPlayer
            // checks each renderer of that type for format support.
            return trackType >= 0 && trackType < length && groups[trackType].length > 0 ? 2 : 0;
        }
    }

    /** Selection override: one track of one group. */
    public static class SelectionOverride {
        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int trackIndex;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int trackIndex) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
        }
    }
}
