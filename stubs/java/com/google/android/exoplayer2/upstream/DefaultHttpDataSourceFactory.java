// Stand-in for the video player library: plain code, no decoding, no drawing.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP data source factory. The default request properties are read when a URL is opened and sent as
 * headers; User-Agent is the property when present, else the constructor's.
 */
public class DefaultHttpDataSourceFactory implements DataSource.Factory {
    private static final int TIMEOUT_MS = 8000;
    private final String userAgent;
    private final Map<String, String> defaultRequestProperties = Collections.synchronizedMap(new HashMap<>());

    /**
     * The bandwidth meter is ignored; ExoPlayer reports transfers to it.
     */
    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        this.userAgent = userAgent;
    }

    /**
     * ExoPlayer returns a RequestProperties object, not a Map.
     */
    public Map<String, String> getDefaultRequestProperties() {
        return defaultRequestProperties;
    }

    @Override
    public DataSource createDataSource() {
        return this::open;
    }

    private URLConnection open(Uri uri) throws IOException {
        Map<String, String> properties;
        synchronized (defaultRequestProperties) {
            properties = new HashMap<>(defaultRequestProperties);
        }
        if (!properties.containsKey("User-Agent") && userAgent != null) {
            properties.put("User-Agent", userAgent);
        }
        URLConnection connection = new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        for (Map.Entry<String, String> property : properties.entrySet()) {
            connection.setRequestProperty(property.getKey(), property.getValue());
        }
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            int code = http.getResponseCode();
            if (code < 200 || code > 299) {
                http.disconnect();
                throw new IOException("HTTP " + code + " for " + uri);
            }
        }
        return connection;
    }
}
