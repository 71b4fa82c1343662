/*
 * Performs the cloud lookup that ZooRequestHandler queues on its executor. The handler fills mode
 * and the matching fields, then the executor calls run. run calls execute from RetryTask, which
 * drives doRequest and isSuccess. The outcome is turned into a status plus text through
 * ZooRequestHandler.sendResponse, and the handler's channel is completed. doRequest also writes
 * the service name into the handler's shared message.cloudServiceState.
 */
package com.draronex.appcore.zoo;

import com.draronex.settings.ModelProfile;

import android.text.TextUtils;

import app.download2.Downloader;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.diagnosis.DiagnosisUtils;
import com.draronex.dcloud.CryptoUtils;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.RetryTask;

import java.util.Locale;

public final class ZooCloudTask extends RetryTask implements Runnable {
    /**
     * 1：按VIN获取SGWM数据，2：获取刷新数据，3：获取DTC消息码
     */
    public int mode;
    public String vin;
    public String system;
    /**
     * mode == 2 时为由键值对拼成的JSON
     */
    public String codeType;
    /**
     * Used only by mode 3: text is the brand, label the language, startTime the ECU id and endTime
     * the DTC value.
     */
    public Record dtcInfo;

    /**
     * Supplies the channel, shared message, taskSink and static response encoder that every mode
     * reports through.
     */
    public final ZooRequestHandler handler;

    public ZooCloudTask(ZooRequestHandler handler) {
        this.handler = handler;
    }

    @Override
    public final boolean isSuccess(Object result) {
        // Any parsed StateResult counts as success, even a non-success code; only null makes
        // RetryTask try again.
        return ((StateResult) result) != null;
    }

    @Override
    public final StateResult doRequest() {
        String responseText;
        StateResult operatingResult = null;

        if (mode == 1) {

            ZooMessage.CloudServiceState cloudServiceState = handler.message.cloudServiceState;
            // Records which service is running in the message shared with the handler.
            cloudServiceState.serviceName = "getSGWMDataByVIN";

            // The parameters are DES-encrypted JSON, sent as a single "parameters=" form field.
            String encryptParamJson = String.format(Locale.ENGLISH,
                    "{ \"VIN\":\"%s\", \"CodeType\":\"%s\" }", vin, codeType);
            try {
                String ssdses = CryptoUtils.encryptDes(encryptParamJson);
                // Newlines are stripped so the body stays on one line. Each '+' becomes the
                // "[ADD]" token, since '+' reads as a space in form-encoded values.
                ssdses = ssdses.replace("\n", "");
                if (!TextUtils.isEmpty(ssdses) && ssdses.indexOf("+") >= 0) {
                    ssdses = ssdses.replace("+", "[ADD]");
                }
                String requestBody = "parameters=" + ssdses;
                // A matching cached authority sends the request to the OEM gateway; any other
                // value uses the zoo data service base.
                String reqUrl = "com.peldatix.ECUFLASH".equals(AppUtils.cachedAuthority) ? ModelProfile.oemGatewayUri + "sgwm/" : ModelProfile.zooDataServiceUri + "sgwm/";
                responseText = Downloader.request(0, reqUrl, "POST", null, requestBody);
                if (!TextUtils.isEmpty(responseText)) {
                    // Replies are encrypted as well; any exception in encryption, transport or
                    // decryption leaves responseText null.
                    responseText = CryptoUtils.decryptDes(responseText);
                }
            } catch (Exception e) {
                e.printStackTrace();
                responseText = null;
            }
            if (!TextUtils.isEmpty(responseText)) {
                operatingResult = JSON.parseObject(responseText, new TypeReference<StateResult>() {
                });
            }

        } else if (mode == 2) {
            ZooMessage.CloudServiceState cloudServiceState = handler.message.cloudServiceState;
            cloudServiceState.serviceName = "getRefreshData";

            // Only two placeholders are filled; codeType is appended raw because it already holds
            // JSON object text. Example: codeType {"k":"v"} ends the text with
            // "CodeType":{"k":"v"}}.
            String encryptParamJson = String.format(Locale.ENGLISH, "{ \"VIN\":\"%s\", \"SysTem\":\"%s\",\"CodeType\":", vin, system, codeType);
            encryptParamJson += codeType + "}";
            try {
                String ssdses = CryptoUtils.encryptDes(encryptParamJson);
                ssdses = ssdses.replace("\n", "");
                if (!TextUtils.isEmpty(ssdses) && ssdses.indexOf("+") >= 0) {
                    ssdses = ssdses.replace("+", "[ADD]");
                }
                String requestBody = "parameters=" + ssdses;
                String reqUrl = "com.peldatix.ECUFLASH".equals(AppUtils.cachedAuthority) ? ModelProfile.oemGatewayUri + "refreshData/get/" : ModelProfile.zooDataServiceUri + "refreshData/get/";
                responseText = Downloader.request(0, reqUrl, "POST", null, requestBody);
                if (!TextUtils.isEmpty(responseText)) {
                    responseText = CryptoUtils.decryptDes(responseText);
                }
            } catch (Exception e) {
                e.printStackTrace();
                responseText = null;
            }
            if (!TextUtils.isEmpty(responseText)) {
                operatingResult = JSON.parseObject(responseText, new TypeReference<StateResult>() {
                });
            }

        } else if (mode == 3) {

            ZooMessage.CloudServiceState cloudServiceState = handler.message.cloudServiceState;
            cloudServiceState.serviceName = "getDtcOnline";

            String reqUrl;
            String brand = dtcInfo.text;
            // Values are printed as upper-case hex through an int cast. Example: startTime 2016
            // gives "0x7E0", and 4294967295 gives "0xFFFFFFFF".
            String ecu = "0x" + Integer.toHexString((int) dtcInfo.startTime).toUpperCase(Locale.ENGLISH);
            String dtcValue = "0x" + Integer.toHexString((int) dtcInfo.endTime).toUpperCase(Locale.ENGLISH);
            String lang = dtcInfo.label;
            try {
                // Unlike modes 1 and 2, the DTC body is plain JSON and the reply is parsed without
                // decryption.
                String requestBody = "{" +
                        "\"brand\": " + "\"" + brand + "\",\"ecu\": " + "\"" + ecu + "\",\"dtcValue\": " + "\"" + dtcValue + "\",\"lang\": " + "\"" + lang + "\"" + "}";
                reqUrl = "com.peldatix.ECUFLASH".equals(AppUtils.cachedAuthority) ? ModelProfile.oemGatewayUri + "malCode/findCode" : ModelProfile.zooDtcServiceUri + "malCode/findCode";
                responseText = Downloader.request(0, reqUrl, "POST", null, requestBody);
            } catch (Exception e) {
                e.printStackTrace();
                responseText = null;
            }
            if (!TextUtils.isEmpty(responseText)) {
                operatingResult = JSON.parseObject(responseText, new TypeReference<StateResult>() {
                });
            }
        }
        return operatingResult;
    }

    public final void completeRequest() {
        final ZooRequestHandler context = handler;
        final IConnection conn = context.channel;

        // Blocks while RetryTask runs doRequest and its retries; null means every attempt failed,
        // and lastException may explain why.
        StateResult operatingResult = (StateResult) execute();

        String messageStr;
        int errNo;
        if (operatingResult == null) {
            Throwable lastException = this.lastException;
            messageStr = lastException != null ? lastException.getMessage() : "request server failed.";
            DiagnosisUtils.setStatus(conn.getPacket(), 65532);
            errNo = 60000;
        } else {
            // The server's 20000 is mapped to 0, which makes data the reply text. Any other code,
            // such as 40001, is passed on with msg as the text.
            errNo = operatingResult.code == 20000 ? 0 : operatingResult.code;
            messageStr = errNo == 0 ? (String) operatingResult.data : operatingResult.msg;
            DiagnosisUtils.setStatus(conn.getPacket(), 65530);
        }
        ZooRequestHandler.sendResponse(context, errNo, messageStr);
        context.taskSink.complete(conn);
    }

    @Override
    public final void run() {
        if (mode == 1) {
            completeRequest();
        } else if (mode == 2) {
            completeRequest();
        } else if (mode == 3) {
            final ZooRequestHandler context = handler;
            final IConnection conn = context.channel;
            StateResult operatingResult = (StateResult) execute();
            int errNo;
            String messageStr;
            if (operatingResult == null) {
                Throwable lastException = this.lastException;
                messageStr = lastException != null ? lastException.getMessage() : "request server failed.";
                DiagnosisUtils.setStatus(conn.getPacket(), 65532);
                errNo = 60000;
            } else {
                // Mode 3 passes the code through unchanged and treats only 0 as success, not
                // 20000.
                errNo = operatingResult.code;
                String data = (String) operatingResult.data;
                messageStr = operatingResult.code == 0 ? data : operatingResult.msg;
                DiagnosisUtils.setStatus(conn.getPacket(), 65530);
            }
            ZooRequestHandler.sendResponse(context, errNo, messageStr);
            context.taskSink.complete(handler.channel);
        } else {
            // Any mode other than 1, 2 or 3 clears the response and marks the packet 65532 without
            // contacting the server.
            final ZooRequestHandler context = handler;
            final IConnection conn = context.channel;
            conn.setResponse(null);

            DiagnosisUtils.setStatus(conn.getPacket(), 65532);
        }
    }
}
