/*
 * Moves a local file to a remote location for a packet request. requestType 0 uploads through
 * DiagnosticsUploader to object storage. requestType 1 posts the file to an HTTP URL, building it
 * from the model profile's OSS upload base when only a relative path is given. Either way,
 * sendResponse encodes a status and the returned text, and the channel is completed.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;
import android.util.Log;

import app.diagnostics.DiagnosticsUploader;
import app.download2.OkHttpUtil;
import app.download2.RequestConfigHolder;
import com.draronex.appcore.diagnosis.DiagnosisUtils;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.appcore.bralevia.BraleViaTaskHandler;

import java.io.UnsupportedEncodingException;

import okhttp3.MediaType;

public final class ZooFileTransferHandler extends PinContext {

    @Override
    public final void handleRequest(ByteReader reader) {
        // Both request types read the target URL or key first, then the local file path.
        if (requestType == 0) {
            String qsUrl = reader.readString("UTF-8");
            String qsFile = reader.readString("UTF-8");
            Log.d(" ZooDownUpload", "url:" + qsUrl);
            Log.d(" ZooDownUpload", "path:" + qsFile);
            new BraleViaTaskHandler(appCore);
            // A leading '/' is removed so the object key is relative, e.g. "/logs/a.zip" becomes
            // "logs/a.zip".
            String results = DiagnosticsUploader.uploadToOss(qsUrl.startsWith("/") ? qsUrl.substring(1) : qsUrl, qsFile, true);
            Log.d(" ZooDownUpload", "result:" + results);

            // An empty upload result gives status 1, and any returned text gives status 0; the
            // text is echoed back either way.
            int statusCode = TextUtils.isEmpty(results) ? 0x001 : 0x000;
            sendResponse(statusCode, results);
            DiagnosisUtils.setStatus(channel.getPacket(), 65530);
        } else if (requestType == 1) {
            String qsUrl = reader.readString("UTF-8");
            String qsFile = reader.readString("UTF-8");

            if (!qsUrl.startsWith("http")) {
                String cloudOSSUploadBaseUri = appCore.settings.state.productInfo.getModelProfile().getCloudOSSUploadBaseUri();
                qsUrl = cloudOSSUploadBaseUri + "/" + qsUrl;
            }
            MediaType jsonMediaType = OkHttpUtil.jsonMediaType;
            String results = RequestConfigHolder.requestConfig.uploadFile(qsUrl, qsFile);
            int statusCode = TextUtils.isEmpty(results) ? 0x001 : 0x000;
            sendResponse(statusCode, results);
            DiagnosisUtils.setStatus(channel.getPacket(), 65530);
        }
        // Other requestType values read nothing and complete the channel without setting a
        // response.
        taskSink.complete(channel);
    }

    /**
     * 向服务端反馈数据
     */
    public final void sendResponse(int errNo, String result) {
        if (TextUtils.isEmpty(result)) result = "";
        byte[] buf;
        try {
            buf = result.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            buf = null;
        }

        // A 2-byte big-endian code followed by the UTF-8 text and a 0 byte, written twice.
        // Example: code 1 with empty text gives 00 01 00 00.
        byte[] response = new byte[2 + ((buf == null ? 0 : buf.length) + 1) * 2];
        response[0] = (byte) ((errNo & 0xFF00) >> 8);
        response[1] = (byte) (errNo & 0x00FF);

        if (buf == null) {
            response[2] = 0;
            response[3] = 0;
        } else {
            System.arraycopy(buf, 0, response, 2, buf.length);
            response[2 + buf.length] = 0;

            System.arraycopy(buf, 0, response, 2 + buf.length + 1, buf.length);
            response[2 + buf.length * 2 + 1] = 0;
        }

        channel.setResponse(response);
    }

}
