/*
 * Retries a request inside the OkHttp chain up to maxRetries attempts and returns the first 2xx
 * response. When every attempt fails, it throws the exception from the last attempt if that
 * attempt threw. Otherwise it returns the last non-2xx response, which is left open. With
 * maxRetries of 0 or less, no attempt is made and null is returned.
 */
package app.download2;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class RetryInterceptor implements Interceptor {
    public long retryDelayMillis;  // 每次重试之间的延迟时间
    public int maxRetries;


    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        IOException exception = null;
        Response response = null;

        int tryCount = 0;
        while (tryCount < maxRetries) {
            try {
                if (response != null) {
                    response.close();  // OkHttp 不允许在上一个响应未关闭时再次 proceed
                }
                response = chain.proceed(request);
                exception = null;  // 本次得到了响应，之前的异常不再适用

                // 如果响应成功，直接返回结果
                if (response.isSuccessful()) {
                    return response;
                }
                // 如果响应不成功，继续重试
            } catch (IOException e) {
                exception = e;  // 捕获异常，继续重试
            }
            tryCount++;
            // 从第二次尝试起，每次失败后等待指定的延迟时间
            if (tryCount > 1) {
                try {
                    Thread.sleep(retryDelayMillis);  // 延迟重试
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored so that callers can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    throw new IOException("Retry interrupted", ex);
                }
            }
        }

        // 如果最后一次尝试出现异常，则抛出该异常
        if (exception != null) {
            throw exception;
        }
        // 否则返回最后一次得到的响应
        return response;

    }

}
