// The HTTP client under the name the app uses: OkHttp's client.
package a;

public class u extends okhttp3.OkHttpClient {
}
