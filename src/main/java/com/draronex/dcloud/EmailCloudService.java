package com.draronex.dcloud;

import android.text.TextUtils;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;

import app.download2.HttpRequestBuilder;

import java.util.HashMap;

/**
 * Sends a mail with optional attachments through the mail cloud (multipart form POST).
 */
public final class EmailCloudService extends BaseCloudService {

    public EmailCloudService(String baseUrl) {
        super(baseUrl);
    }

    /**
     * True when the cloud answers code 0.
     */
    public final boolean sendMail(HashMap params, HashMap files) {
        try {
            HttpRequestBuilder builder = HttpRequestBuilder.createDefault();
            builder.url = buildUrl("sendmail");
            builder.addParams(params);
            builder.addFileParams(files);
            String response = builder.buildMultipartRequest();
            if (TextUtils.isEmpty(response)) {
                return false;
            }
            StateResult result = parseStateResult(response, new TypeReference<StateResult<String>>() {});
            return result != null && result.isSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
