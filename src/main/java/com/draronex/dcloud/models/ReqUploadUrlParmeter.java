package com.draronex.dcloud.models;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ReqUploadUrlParmeter {
    public String url;
    public String source;

    public String toHttpGetParameter() {
        final StringBuilder builder = new StringBuilder();
        // The query always carries source=APP. url is encoded, so its own query stays in it.
        builder.append("url=");
        try {
            builder.append(URLEncoder.encode(url, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        builder.append("&source=APP");
        return builder.toString();
    }
}
