// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Media source: opens its URI through the data source factory and reads the tracks an HLS playlist
 * names. Renderer indexes: 1 audio, 2 video, 3 text (0 stays empty).
 */
public abstract class MediaSource {
    private static final int MAX_PLAYLIST_BYTES = 1 << 20;
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    private static final Pattern RESOLUTION = Pattern.compile("(\\d+)x(\\d+)");

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private boolean seekable;

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /** Opens the URI (on a background thread) and returns the track groups per renderer index. */
    public TrackGroupArray[] loadTrackGroups() throws IOException {
        URLConnection connection = dataSourceFactory.createDataSource().open(uri);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            boolean checked = false;
            while (body.size() < MAX_PLAYLIST_BYTES && (n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
                if (!checked && body.size() >= 8) {
                    // Anything but a playlist is media: stop reading it
                    checked = true;
                    if (!isPlaylist(body)) {
                        break;
                    }
                }
            }
            // A body that does not start with #EXTM3U gives four empty track groups, so
            // progressive files report no tracks at all, while ExoPlayer extracts their tracks.
            if (!isPlaylist(body)) {
                seekable = connection.getContentLengthLong() >= 0;
                return new TrackGroupArray[] {
                        new TrackGroupArray(), new TrackGroupArray(), new TrackGroupArray(), new TrackGroupArray()};
            }
            return parsePlaylist(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /** Seekable, known after loadTrackGroups(). */
    public boolean isSeekable() {
        return seekable;
    }

    private static boolean isPlaylist(ByteArrayOutputStream body) {
        byte[] data = body.toByteArray();
        String head = new String(data, 0, Math.min(data.length, 16), StandardCharsets.UTF_8);
        return head.replace("\uFEFF", "").startsWith("#EXTM3U");
    }

    private TrackGroupArray[] parsePlaylist(String text) {
        List<TrackGroup> audio = new ArrayList<>();
        List<TrackGroup> subtitles = new ArrayList<>();
        List<Format> video = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String line : text.split("\\r?\\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> attrs = attributes(line);
                String type = attrs.get("TYPE");
                String language = attrs.get("LANGUAGE");
                // The same rendition listed for several variant groups is one track
                if (!seen.add(type + "|" + attrs.get("NAME") + "|" + language + "|" + attrs.get("CHANNELS"))) {
                    continue;
                }
                if ("AUDIO".equals(type)) {
                    // The mime type is fixed for each type, while ExoPlayer's HLS parser derives
                    // it from CODECS. The channel count is the leading digits of CHANNELS, so
                    // "6/JOC" gives 6.
                    audio.add(new TrackGroup(
                            new Format("audio/mp4a-latm", -1, -1, leadingInt(attrs.get("CHANNELS")), language)));
                } else if ("SUBTITLES".equals(type)) {
                    subtitles.add(new TrackGroup(new Format("text/vtt", -1, -1, -1, language)));
                }
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                String resolution = attributes(line).get("RESOLUTION");
                Matcher m = resolution == null ? null : RESOLUTION.matcher(resolution);
                // Variants without a WxH RESOLUTION are left out of the video group; "1280x720",
                // for example, gives width 1280 and height 720.
                if (m != null && m.matches()) {
                    video.add(new Format(
                            "video/avc", Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), -1, null));
                }
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                // Only a playlist with an end tag counts as seekable, so a live playlist, which
                // has no end tag, never does.
                seekable = true;
            }
        }
        TrackGroupArray videoGroups = video.isEmpty()
                ? new TrackGroupArray() : new TrackGroupArray(new TrackGroup(video.toArray(new Format[0])));
        return new TrackGroupArray[] {new TrackGroupArray(), new TrackGroupArray(audio.toArray(new TrackGroup[0])),
                videoGroups, new TrackGroupArray(subtitles.toArray(new TrackGroup[0]))};
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> attrs = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            String value = m.group(2);
            if (value.startsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            attrs.put(m.group(1), value);
        }
        return attrs;
    }

    private static int leadingInt(String value) {
        Matcher m = value == null ? null : Pattern.compile("^\\d+").matcher(value);
        return m != null && m.find() ? Integer.parseInt(m.group()) : -1;
    }
}
