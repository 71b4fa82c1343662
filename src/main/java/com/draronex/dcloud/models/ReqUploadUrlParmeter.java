package com.draronex.dcloud.models;

public class ReqUploadUrlParmeter {
    public String url;
    public String source;

    public String toHttpGetParameter() {
        final StringBuilder builder = new StringBuilder();
        // The query always carries source=APP. url is appended as it is.
        builder.append("url=").append(url).append("&source=APP");
        return builder.toString();
    }
}
