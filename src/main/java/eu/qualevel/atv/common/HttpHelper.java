/*
 * Sends GET and POST requests with HttpURLConnection and returns the body as UTF-8 text; post
 * sends the JSON as the body, and fetch appends the values to the URL. Both go through request,
 * which turns timeouts, non-2xx answers and exceptions into an empty string. The toJson helpers
 * then turn that empty or malformed text into null, so callers check for null instead of catching.
 */
package eu.qualevel.atv.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the servers. Every call returns the answer's body, or "" when it fails.
 */
public class HttpHelper {

    // POSTs the JSON text
    public static String post(String url, JSONObject data) {
        return request(url, "POST", data.toString());
    }

    // GETs the url with the values as its query string; callers encode them
    public static String fetch(String url, JSONObject parameters) {
        StringBuilder query = new StringBuilder();
        Iterator<String> keys = parameters.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Only the first pair gets "?", and it gets "&" instead when the URL already has a
            // query: a URL ending "?a=1" with {v: x} becomes "...?a=1&v=x".
            query.append(query.length() == 0 ? (url.contains("?") ? "&" : "?") : "&")
                    .append(key).append('=').append(parameters.opt(key));
        }
        return request(url + query, "GET", null);
    }

    private static String request(String url, String method, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // Integer division groups the status by class: 200 and 204 give 2 and pass, while 301
            // or 404 are logged and give an empty body.
            if (connection.getResponseCode() / 100 != 2) {
                Logger.log("HTTP " + connection.getResponseCode() + " " + url);
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    content.write(buffer, 0, read);
                }
                return content.toString("UTF-8");
            }
        } catch (IOException | RuntimeException e) {
            Logger.log(e);
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // null when the text is not a JSON object
    public static JSONObject toJsonObject(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    // null when the text is not a JSON array
    public static JSONArray toJsonArray(String text) {
        try {
            return new JSONArray(text);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    // The config's extUrl: a JSON array of playlist URLs
    public static ArrayList<String> parseUrlList(String extUrl) {
        ArrayList<String> urls = new ArrayList<>();
        JSONArray list = toJsonArray(extUrl);
        // A text that is not an array gives an empty list, and empty entries are dropped.
        for (int i = 0; list != null && i < list.length(); i++) {
            if (!list.optString(i).isEmpty()) {
                urls.add(list.optString(i));
            }
        }
        return urls;
    }
}
