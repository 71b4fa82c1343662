/*
 * Builds one shared OkHttpDownloader when the class loads. Its client has 90-second connect, read
 * and write timeouts and bypasses any proxy. Every call also passes through a RetryInterceptor set
 * to 10 retries with a 1000 ms delay.
 */
package app.download2;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** 网络请求抽象类 */
public abstract class HttpClientHolder {
    public static final OkHttpDownloader httpHelper;

    static {
        OkHttpDownloader local = new OkHttpDownloader();

        RetryInterceptor retryInterceptor = new RetryInterceptor();
        retryInterceptor.retryDelayMillis = 1000L;
        retryInterceptor.maxRetries = 10;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(90, TimeUnit.SECONDS);
        builder.connectTimeout(90, TimeUnit.SECONDS);
        builder.writeTimeout(90, TimeUnit.SECONDS);
        builder.addInterceptor(retryInterceptor);
        // OkHttp's own retry on connection failure stays enabled alongside the interceptor.
        builder.retryOnConnectionFailure(true);
        builder.proxy(Proxy.NO_PROXY);
        local.client = builder.build();

        httpHelper = local;
    }
}
