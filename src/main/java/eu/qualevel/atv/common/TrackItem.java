/*
 * An immutable pair of a track's display label and its id in the "type-group-track" form that
 * MediaUtils parses.
 */
package eu.qualevel.atv.common;

/**
 * An audio or subtitle track: its label and its "type-group-track" id.
 */
public class TrackItem {

    private final String name;
    private final String id;

    public TrackItem(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
