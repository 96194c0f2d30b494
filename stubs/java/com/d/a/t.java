// Picasso under the names the app uses: a(Context) the shared loader, a_2 its builder,
// c_2 a request (a(...) load or placeholder, b() fit, a(ImageView) into).
package com.d.a;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class t {

    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    public c_2 a(String path) {
        return new c_2(picasso.load(path));
    }

    public c_2 a(int resourceId) {
        return new c_2(picasso.load(resourceId));
    }

    public static class a_2 {
        private final Picasso.Builder builder;

        public a_2(Context context) {
            builder = new Picasso.Builder(context);
        }

        public a_2 a(com.c.a.a_2 downloader) {
            builder.downloader(downloader);
            return this;
        }

        public t a() {
            return new t(builder.build());
        }
    }

    public static class c_2 {
        private final RequestCreator request;

        c_2(RequestCreator request) {
            this.request = request;
        }

        public c_2 a(int placeholderResId) {
            request.placeholder(placeholderResId);
            return this;
        }

        public c_2 b() {
            request.fit();
            return this;
        }

        public void a(ImageView target) {
            request.into(target);
        }
    }
}
