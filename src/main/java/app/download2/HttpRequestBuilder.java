/*
 * Builds and runs synchronous OkHttp requests, choosing the client by timeout option. The
 * constructor makes sure the static clientCache holds a client for TimeoutOption.type, and each
 * execution looks it up again by that key. Callers fill headers, params, jsonBody or fileParams,
 * then call a build method to set requestBuilder, then execute2 or executeAsString. Both execute
 * methods apply headers just before building the Request. buildMultipartRequest builds and
 * executes in one step and returns the body text.
 */
package app.download2;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class HttpRequestBuilder {
    /**
     * Header name/value pairs, created on first use; entries with null values are skipped when
     * applied.
     */
    public LinkedHashMap headers;
    /** 链表表单参数 */
    public LinkedHashMap params;
    /**
     * Supplies both the cache key and the timeout in seconds of the client that runs this request.
     */
    public final TimeoutOption requestType;
    public String url;
    /**
     * Set by buildGetUrl, buildPostRequest or buildMultipartRequest, each of which replaces any
     * earlier builder; executing before any build finds it null.
     */
    public Request.Builder requestBuilder;

    /**
     * Shared by every instance and keyed by TimeoutOption.type, so a client built for a type
     * serves all later requests of that type.
     */
    public static final HashMap clientCache = new HashMap();

    public HttpRequestBuilder(TimeoutOption timeoutOption) {
        this.requestType = timeoutOption;
        String key = timeoutOption.type;
        // A client is built only when the type is not cached yet, so a later option with the same
        // type reuses the first client and its timeouts.
        if (null == clientCache.get(key)) {
            key = timeoutOption.type;
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
            httpClientBuilder.connectTimeout(timeoutOption.timeout, TimeUnit.SECONDS);
            httpClientBuilder.writeTimeout(timeoutOption.timeout, TimeUnit.SECONDS);
            httpClientBuilder.readTimeout(timeoutOption.timeout, TimeUnit.SECONDS);
            // Connection-failure retry is off here, unlike the client in HttpClientHolder.
            httpClientBuilder.retryOnConnectionFailure(false);
            httpClientBuilder.proxy(Proxy.NO_PROXY);
            // DNS lookup is given the same timeout value as the socket operations.
            httpClientBuilder.dns(new TimeoutDns(timeoutOption.timeout));
            OkHttpClient okHttpClient = httpClientBuilder.build();
            clientCache.put(key, okHttpClient);
        }
    }

    /**
     * Copies entries into fileParams as form field name to local file path, which
     * buildMultipartRequest reads; a null map is ignored and repeated keys overwrite.
     */
    public final void addFileParams(HashMap habitMap) {
        if (null == habitMap) {
            return;
        } else {
            if (this.fileParams == null) {
                this.fileParams = new LinkedHashMap(16);
            }
            Set entrySet = habitMap.entrySet();
            for (Object elem : entrySet) {
                Map.Entry mapEntry = (Map.Entry)elem;
                this.fileParams.put(mapEntry.getKey(), mapEntry.getValue());
            }
        }
    }

    /**
     * Stores the token exactly as given under Authorization, replacing any earlier value.
     */
    public final void setAuthorization(String token) {
        if (this.headers == null) {
            this.headers = new LinkedHashMap(16);
        }
        this.headers.put("Authorization", token);
    }

    /**
     * Merges entries into headers, overwriting equal names; unlike addParams there is no null
     * check, so a null map throws NullPointerException.
     */
    public final void addHeaders(HashMap myMap) {
        if (this.headers == null) {
            this.headers = new LinkedHashMap(16);
        }
        Set entrySet = myMap.entrySet();
        for (Object elem : entrySet) {
            Map.Entry mapEntry = (Map.Entry)elem;
            this.headers.put(mapEntry.getKey(), mapEntry.getValue());
        }
    }

    /**
     * Merges entries into params in the given map's iteration order, overwriting equal keys; a
     * null map is ignored.
     */
    public final void addParams(HashMap map) {
        if (null == map) {
            return;
        } else {
            if (params == null) {
                params = new LinkedHashMap(16);
            }
            Set entrySet = map.entrySet();
            for (Object elem : entrySet) {
                Map.Entry mapEntry = (Map.Entry)elem;
                params.put(mapEntry.getKey(), mapEntry.getValue());
            }
        }
    }

    /**
     * Sets a GET request whose query is params encoded as UTF-8, e.g. {a=1, b=x y} appended to
     * "/p" gives "/p?a=1&b=x+y".
     */
    public final void buildGetUrl() {
        requestBuilder = new Request.Builder().get();
        StringBuilder urlBuilder = new StringBuilder(url);

        if (null != this.params) {
            urlBuilder.append("?");

            try {
                Set<Map.Entry<Object, Object>> set = params.entrySet();
                for (Map.Entry<Object, Object> next: set) {
                    // Null values are skipped along with their keys, so those names never appear
                    // in the query.
                    if (next == null || next.getValue() == null) {
                        continue;
                    }
                    urlBuilder.append(URLEncoder.encode(String.valueOf(next.getKey()), "utf-8"))
                            .append("=")
                            .append(URLEncoder.encode(String.valueOf(next.getValue()), "utf-8"))
                            .append("&");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Removes the trailing "&", or the "?" itself when nothing was appended, so an empty
            // or all-null params map leaves url unchanged.
            urlBuilder.deleteCharAt(urlBuilder.length() - 1);
        }
        String url = urlBuilder.toString();
        requestBuilder.url(url);
    }

    /**
     * Runs requestBuilder synchronously and returns the open Response without checking its status;
     * the caller must close it, and an IOException gives null.
     */
    public final Response execute2() {
        final Request.Builder request = requestBuilder;
        applyHeaders(request);
        Response response = null;
        try {
            Request request0 = request.build();
            OkHttpClient okHttpClient = (OkHttpClient)clientCache.get(requestType.type);
            response = okHttpClient.newCall(request0).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * For JSON, params take precedence over jsonBody and an empty body is sent when both are null;
     * otherwise non-null params become a URL-encoded form body.
     */
    public final void buildPostRequest(boolean isJson) {
        RequestBody requestBody;
        if (isJson) {
            String jsonText = null;
            if (params != null) {
                jsonText = JSON.toJSONString(params);
            } else if (null != this.jsonBody) {
                jsonText = JSON.toJSONString(jsonBody);
            } else {
                jsonText = "";
            }
            requestBody = RequestBody.create(jsonText, MediaType.parse("application/json; charset=utf-8"));
        } else {
            FormBody.Builder formBuilder = new FormBody.Builder();
            if (params != null) {
                // Keys and values are used as Strings, so entries of another type fail with
                // ClassCastException here.
                Set<Map.Entry<String, String>> entrySet = params.entrySet();
                for (Map.Entry<String, String> next : entrySet) {
                    if (next != null && next.getValue() != null) {
                        formBuilder.add(next.getKey(), next.getValue());
                    }
                }
            }
            requestBody = formBuilder.build();
        }
        // Headers are not attached at this point; execute2 or executeAsString adds them.
        this.requestBuilder = new Request.Builder().post(requestBody).url(this.url);
    }

    public HashMap jsonBody;
    public LinkedHashMap fileParams;

    /**
     * Adds non-null params as text parts and each existing file in fileParams as a file part, then
     * executes at once and returns the body text or "".
     */
    public final String buildMultipartRequest() {
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        int paramLength;
        if (params != null) {
            paramLength = params.size();
            if (paramLength > 0) {
                Set<Map.Entry<String, String>> paramsEntrySet = params.entrySet();
                for (Map.Entry<String, String> next : paramsEntrySet) {
                    if (next != null && next.getValue() != null) {
                        // 添加普通参数
                        multipartBodyBuilder.addFormDataPart(next.getKey(), next.getValue());
                    }
                }
            }
        }

        int fileLength;
        if (fileParams != null) {
            fileLength = fileParams.size();
            if (fileLength > 0) {
                Set<Map.Entry<String, String>> entrySet = fileParams.entrySet();
                for (Map.Entry<String, String> next : entrySet) {
                    // 检查文件是否存在
                    String filePath = next.getValue();
                    File progressFile = new File(filePath);
                    // A missing file is skipped without error, so the request can go out with none
                    // of the listed files.
                    if (!progressFile.exists()) {
                        // 文件不存在跳过
                        continue;
                    }
                    // 获取文件名
                    int index = filePath.lastIndexOf("/");
                    // Takes the text after the last slash to look up the MIME type, e.g.
                    // "/sdcard/a/log.txt" gives "log.txt"; with no slash, index -1 keeps the whole
                    // path.
                    String filename = filePath.substring(index + 1);
                    String mimeType = URLConnection.getFileNameMap().getContentTypeFor(filename);
                    // An unrecognised extension leaves the part without a content type.
                    MediaType mimeTypeMediaType = mimeType == null ? null : MediaType.parse(mimeType);
                    RequestBody fileRequestBody = RequestBody.create(progressFile, mimeTypeMediaType);
                    // 添加上传文件
                    multipartBodyBuilder.addFormDataPart(next.getKey(), progressFile.getName(), fileRequestBody);
                }
            }
        }

        this.requestBuilder = new Request.Builder().url(this.url).post(multipartBodyBuilder.build());
        return this.executeAsString();
    }

    /**
     * Uses addHeader, which appends rather than replaces, so applying the same builder twice would
     * duplicate every header.
     */
    public final void applyHeaders(Request.Builder request) {
        if (headers != null) {
            try {
                Set<Map.Entry<String, String>> headerEntrySet = headers.entrySet();
                for (Map.Entry<String, String> next : headerEntrySet) {
                    if (next != null && next.getValue() != null) {
                        request.addHeader(next.getKey(), next.getValue());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Factory that uses the TimeoutOption.T30S client.
     */
    public static HttpRequestBuilder createDefault() {
        return new HttpRequestBuilder(TimeoutOption.T30S);
    }

    /**
     * Returns the body text only for a 2xx response; a non-2xx status or an IOException returns
     * "", the same as an empty body.
     */
    public final String executeAsString() {
        applyHeaders(requestBuilder);

        Response response = null;
        try {
            okhttp3.Request request = requestBuilder.build();
            OkHttpClient okHttpClient = (OkHttpClient) clientCache.get(requestType.type);
            Call call = okHttpClient.newCall(request);

            // Synchronous response
            response = call.execute();
            if (!response.isSuccessful()) {
                return "";
            }

            ResponseBody responseBody = response.body();
            return responseBody.string();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception ignored) {
            }
        }
        return "";
    }
}
