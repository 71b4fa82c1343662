package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.OssDirectParamResult;
import com.draronex.dcloud.models.StateResult;

import java.util.HashMap;

import app.download2.Downloader;
import app.download2.TransferException;

/**
 * OSS direct upload helper.
 */
public final class OSSCloudService extends BaseCloudService {

    public final boolean uploadObject(String objectKey, String uploadUrl, String filePath) {
        boolean uploaded = false;
        StateResult diagRecord = requestService("login/getOssDirectParam", null,
                new TypeReference<StateResult<OssDirectParamResult>>() {});
        if (diagRecord != null && diagRecord.code <= 0) {
            int lastIndexOf;
            HashMap<String, String> slashOrUpDir = new HashMap();
            slashOrUpDir.put("key", objectKey);
            slashOrUpDir.put("policy", ((OssDirectParamResult) diagRecord.data).policy);
            slashOrUpDir.put("OSSAccessKeyId", ((OssDirectParamResult) diagRecord.data).OSSAccessKeyId);
            slashOrUpDir.put("success_action_status", "200");
            slashOrUpDir.put("signature", ((OssDirectParamResult) diagRecord.data).signature);
            if (objectKey.lastIndexOf('/') > 0) {
                lastIndexOf = objectKey.lastIndexOf('/') + 1;
            } else {
                lastIndexOf = 0;
            }
            String fileName = objectKey.substring(lastIndexOf);
            try {
                Downloader.uploadFile(uploadUrl, filePath, fileName, slashOrUpDir);
                uploaded = true;
            } catch (TransferException e) {
                e.printStackTrace();
            } finally {
                slashOrUpDir.clear();
            }
        }
        return uploaded;
    }

    public OSSCloudService(String baseUrl) {
        super(baseUrl);
    }
}
