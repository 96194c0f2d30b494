/*
 * Reads the M3U line by line, keeping the name and group of the last #EXTINF until the next
 * non-comment line supplies its URL.
 */
package eu.qualevel.atv.common;

import org.json.JSONObject;

/**
 * Turns an M3U playlist into the upload lines: "group,<group-title>" whenever the group changes
 * and "ext,<name>,<url>" for each channel.
 */
public class PlaylistFetcher {

    public static String fetch(String url) {
        StringBuilder lines = new StringBuilder();
        String group = null;
        String name = null;
        String entryGroup = "";
        for (String line : HttpHelper.fetch(url, new JSONObject()).split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                // The name starts after the first comma that follows the last quote, so commas
                // inside attributes are passed over: for #EXTINF:-1 group-title="A, B",News the
                // name is "News".
                name = line.substring(line.indexOf(',', line.lastIndexOf('"') + 1) + 1).trim();
                int start = line.indexOf("group-title=\"");
                // 13 is the length of group-title=" including its opening quote.
                entryGroup = start < 0 ? "" : line.substring(start + 13, line.indexOf('"', start + 13));
            } else if (!line.isEmpty() && !line.startsWith("#") && name != null) {
                if (!entryGroup.equals(group)) {
                    group = entryGroup;
                    lines.append("group,").append(group).append('\n');
                }
                lines.append("ext,").append(name).append(',').append(line).append('\n');
                name = null;
            }
        }
        return lines.toString();
    }
}
