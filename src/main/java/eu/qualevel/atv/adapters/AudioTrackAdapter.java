/*
 * Feeds a list view with the player's selectable audio and text tracks, grouped under header rows.
 * The constructor flattens both track lists into one items list with section markers. Every lookup
 * goes through getTrack, which also re-reads the current audio and subtitle choices from
 * FullscreenActivity's static fields. getView uses each item's view type to inflate either a
 * header or a track line, and colors the tracks that are currently chosen.
 */
package eu.qualevel.atv.adapters;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.qualevel.atv.FullscreenActivity;
import eu.qualevel.atv.common.App;
import eu.qualevel.atv.common.TrackItem;
import eu.qualevel.video.R;

import java.util.ArrayList;

/**
 * AUDIO/TEXT TRACK ADAPTER
 * <p>
 * This is adapter for player audio and text tracks configuration
 */
public class AudioTrackAdapter extends BaseAdapter {

    /**
     * The two source lists are kept as given; items is the flattened list that every position
     * indexes into.
     */
    private final ArrayList<TrackItem> audioTracks, textTracks, items;
    /**
     * Track ids currently in use, compared against each TrackItem id to pick a row's highlight
     * color.
     */
    private String selectedAudio = FullscreenActivity.audioTrack;
    private String selectedText = FullscreenActivity.subtitleTrack;

    public AudioTrackAdapter(final ArrayList<TrackItem> audioTracks, final ArrayList<TrackItem> textTracks) {
        this.audioTracks = audioTracks;
        this.textTracks = textTracks;
        this.items = new ArrayList<TrackItem>();

        // Add audio
        this.items.add(new TrackItem("Audio", "section"));
        // Example: two audio tracks and one text track give six items: Audio header, two audio
        // tracks, Text header, the text track and Disable.
        this.items.addAll(this.audioTracks);

        // Add text if exists
        if (this.textTracks.size() > 0) {
            this.items.add(new TrackItem("Text", "section"));
            this.items.addAll(this.textTracks);
            // The Disable entry's id contains "off", which getView uses to highlight it when no
            // subtitle is selected.
            this.items.add(new TrackItem("Disable", "3-off"));
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.getTrack(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports the same id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Items whose id is "section" are headers (type 0); all others, Disable included, are
        // selectable lines (type 1). The result must stay below getViewTypeCount.
        return (getTrack(position).getId().equals("section") ? 0 : 1);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or focused; only type 1 rows are enabled.
        return getItemViewType(position) == 1;
    }

    /**
     * Returns the item at a position and, as a side effect, refreshes selectedAudio and
     * selectedText, so getItem, getItemViewType and getView all see the current selection.
     */
    public TrackItem getTrack(int position) {

        // Re-check in case of change
        this.selectedAudio = FullscreenActivity.audioTrack;
        this.selectedText = FullscreenActivity.subtitleTrack;

        return this.items.get(position);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final int type = getItemViewType(position);

        // A recycled view is reused as is; the list hands back views of the same view type, so the
        // layout matches.
        if (convertView == null) {
            switch (type) {
                case 0:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_audio, parent, false);
                    break;
                case 1:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_audio, parent, false);
                    break;
                default:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_audio, parent, false);
                    break;
            }
        }

        TrackItem track = getTrack(position);

        // Text color is set in every line branch because recycled line views keep the color of the
        // row they showed before.
        switch (type) {

            case 0:
                // Header rows pick their icon by name: the "Audio" section gets the audio icon,
                // and any other section (here "Text") gets the subtitle icon.
                if (track.getName().contains("Audio")) {
                    convertView.findViewById(R.id.audioHeader).setBackgroundResource(R.drawable.ic_audio_strong);
                } else {
                    convertView.findViewById(R.id.audioHeader).setBackgroundResource(R.drawable.ic_subtitles_bubble);
                }
                break;

            case 1:
                ((TextView) convertView.findViewById(R.id.audioItem)).setText(track.getName());
                // Highlight selected Audio and Text tracks
                if (track.getId().equals(selectedAudio) || track.getId().equals(selectedText)) {
                    ((TextView) convertView.findViewById(R.id.audioItem)).setTextColor(ContextCompat.getColor(App.context, R.color.epgYellow));
                }
                // When no Text track is selected highlight the disable item
                else if (selectedText == null && track.getId().contains("off")) {
                    ((TextView) convertView.findViewById(R.id.audioItem)).setTextColor(ContextCompat.getColor(App.context, R.color.epgYellow));
                }
                // Set usual color for other tracks
                else {
                    ((TextView) convertView.findViewById(R.id.audioItem)).setTextColor(ContextCompat.getColor(App.context, android.R.color.secondary_text_dark));
                }
                break;
        }

        return convertView;
    }
}
