// Picasso's OkHttp 3 downloader under the name the app uses (the served one is final, so this hands on to it).
package com.c.a;

import android.net.Uri;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Downloader;

import java.io.IOException;

public class a_2 implements Downloader {

    private final OkHttp3Downloader downloader;

    public a_2(a.u client) {
        downloader = new OkHttp3Downloader(client);
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        return downloader.load(uri, networkPolicy);
    }

    @Override
    public void shutdown() {
        downloader.shutdown();
    }
}
