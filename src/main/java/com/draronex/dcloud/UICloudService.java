/*
 * Talks to two device endpoints whose URLs come from the inherited buildUrl. activateAccount posts
 * an encrypted activation request through HttpClientUtils.postEncryptedForBytes, and checkUI posts
 * device details through HttpRequestBuilder. Both parse replies with
 * BaseCloudService.parseStateResult, print and swallow exceptions, and return null on failure.
 */
package com.draronex.dcloud;

import android.text.TextUtils;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.AccountActivateParameter;
import com.draronex.dcloud.models.CheckUIParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;

import java.util.HashMap;

import app.download2.HttpRequestBuilder;

public final class UICloudService extends BaseCloudService {
    public UICloudService(String baseUrl) {
        super(baseUrl);
    }

    public final StateResult activateAccount(AccountActivateParameter parameter) {
        try {
            String debugurl = this.buildUrl("dev/actacc");
            String activateString = parameter.getActivateParameterString();
            // The nonce is the request key. postEncryptedForBytes decrypts the reply only when the
            // key is exactly 16 characters; otherwise it returns null, and this method returns
            // null too.
            String hexSeed = CryptoUtils.createNonce();
            byte[] debugBytes = HttpClientUtils.postEncryptedForBytes(debugurl, activateString, hexSeed);

            if (debugBytes != null && debugBytes.length > 0) {
                String debugStr = new String(debugBytes, "utf-8");
                return BaseCloudService.parseStateResult(debugStr, new TypeReference<StateResult<String>>() {});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public final StateResult checkUI(CheckUIParameter parameter) {
        // The five device fields are sent as form parameters. The map is cleared after the request
        // whether it succeeded or not.
        HashMap params = new HashMap() ;

        params.put("characters", parameter.characters);
        params.put("hwid", parameter.hwid);
        params.put("model", parameter.model);
        params.put("osv", parameter.osv);
        params.put("sno", parameter.sno);

        TypeReference<StateResult<UIVersionModel>> typeReference = new TypeReference<StateResult<UIVersionModel>>() {};
        StateResult cloudResult = null;

        try {
            HttpRequestBuilder requestBuilder = HttpRequestBuilder.createDefault() ;
            requestBuilder.url = this.buildUrl("dev/ui");
            requestBuilder.addParams(params);
            requestBuilder.buildPostRequest(false);

            String result = requestBuilder.executeAsString();
            // An empty reply leaves cloudResult null instead of being parsed.
            if (!TextUtils.isEmpty((CharSequence)result)) {
                cloudResult = BaseCloudService.parseStateResult(result, typeReference) ;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        params.clear();
        return cloudResult;
    }
}
