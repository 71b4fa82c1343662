package com.draronex.dcloud;

import android.text.TextUtils;

import app.download2.HttpRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;

import java.util.HashMap;

import service.BaseDatabaseService;

/**
 * Shared request and JSON parsing helpers for cloud API clients.
 */
public abstract class BaseCloudService extends BaseDatabaseService {

    public StateResult requestService(String path, HashMap statParams, TypeReference type) {
        try {
            HttpRequestBuilder builder = HttpRequestBuilder.createDefault();
            builder.url = buildUrl(path);
            builder.addParams(statParams);
            builder.buildPostRequest(false);
            String response = builder.executeAsString();
            return TextUtils.isEmpty(response) ? null : parseStateResult(response, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts to "latestres" and parses the DES-decrypted response.
     */
    public StateResult requestLatestResult(HashMap statParams, TypeReference type) {
        try {
            HttpRequestBuilder builder = HttpRequestBuilder.createDefault();
            builder.url = buildUrl("latestres");
            builder.addParams(statParams);
            builder.buildPostRequest(false);
            String response = builder.executeAsString();
            if (TextUtils.isEmpty(response)) {
                return null;
            }
            return parseStateResult(CryptoUtils.decryptDes(response), type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static StateResult parseStateResult(String json, TypeReference type) {
        return TextUtils.isEmpty(json) ? null : (StateResult) JSON.parseObject(json, type);
    }

    public BaseCloudService(String baseUrl) {
        super(baseUrl);
    }
}
