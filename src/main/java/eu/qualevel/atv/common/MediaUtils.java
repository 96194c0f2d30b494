/*
 * Parses the dash-separated track ids and turns YouTube and VK links into stream URLs by fetching
 * pages through HttpHelper and reading them with regular expressions or JSON. Failures fall back
 * to a marker URL or the original link instead of throwing.
 */
package eu.qualevel.atv.common;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Track ids ("type-group-track", e.g. "1-0-2" or "3-off") and the resolution of YouTube and VK
 * links to playable streams.
 */
public class MediaUtils {

    /**
     * For "1-0-2" the three getters give 1, 0 and 2; "3-off" has no numeric group or track part,
     * so only getTrackType may be called on it.
     */
    public static int getTrackType(String id) {
        return Integer.parseInt(id.split("-")[0]);
    }

    public static int getGroupIndex(String id) {
        return Integer.parseInt(id.split("-")[1]);
    }

    public static int getTrackIndex(String id) {
        return Integer.parseInt(id.split("-")[2]);
    }

    /**
     * The HLS URL of a YouTube live stream, the variant of height res when res is given. A URL
     * containing "yt-fail" when the page holds no live stream.
     */
    public static String resolveYoutubeUrl(String url, String res) {
        Uri uri = Uri.parse(url);
        String videoId = uri.getQueryParameter("v");
        // Short links carry the id as their last path segment instead of a v parameter.
        if (videoId == null) {
            videoId = uri.getLastPathSegment();
        }
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("v", Uri.encode(videoId));
        } catch (JSONException e) {
            Logger.log(e);
        }
        Matcher manifest = Pattern.compile("\"hlsManifestUrl\":\"([^\"]+)\"")
                .matcher(HttpHelper.fetch("https://www.youtube.com/watch", parameters));
        if (!manifest.find()) {
            return "https://www.youtube.com/yt-fail?v=" + videoId;
        }
        // The manifest URL sits in the page's JSON with escaped slashes, which this restores.
        String hlsUrl = manifest.group(1).replace("\\/", "/");
        if (res == null || res.isEmpty()) {
            return hlsUrl;
        }
        // Matches the height after the x, then captures the following line, which holds that
        // variant's URL. With res "720" it takes the line after "RESOLUTION=1280x720,...", and \b
        // stops res "72" from matching a height of 720. No match falls back to the master
        // playlist.
        Matcher variant = Pattern.compile("RESOLUTION=\\d+x" + Pattern.quote(res) + "\\b[^\\n]*\\n([^\\n]+)")
                .matcher(HttpHelper.fetch(hlsUrl, new JSONObject()));
        return variant.find() ? variant.group(1).trim() : hlsUrl;
    }

    /**
     * {title, video URL} of a VK video link through VK's video.get; {"VK", link} when it fails.
     */
    public static String[] resolveVkLink(String url) {
        Matcher video = Pattern.compile("video(-?\\d+_\\d+)").matcher(url);
        // A link without a video<owner>_<id> part is built from its oid and id parameters instead,
        // e.g. "-1_2".
        String videoId = video.find() ? video.group(1)
                : Uri.parse(url).getQueryParameter("oid") + "_" + Uri.parse(url).getQueryParameter("id");
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("videos", videoId);
            parameters.put("access_token", Uri.encode(Prefs.get("vkToken")));
            parameters.put("v", "5.131");
        } catch (JSONException e) {
            Logger.log(e);
        }
        JSONObject answer = HttpHelper.toJsonObject(HttpHelper.fetch("https://api.vk.com/method/video.get", parameters));
        JSONObject response = answer == null ? null : answer.optJSONObject("response");
        JSONArray items = response == null ? null : response.optJSONArray("items");
        JSONObject item = items == null ? null : items.optJSONObject(0);
        if (item == null) {
            Logger.log("VK video not resolved: " + url);
            return new String[]{"VK", url};
        }
        JSONObject files = item.optJSONObject("files");
        // Prefers the hls file, then the player page, then the link itself.
        String videoUrl = files != null && files.has("hls") ? files.optString("hls") : item.optString("player", url);
        return new String[]{item.optString("title"), videoUrl};
    }
}
