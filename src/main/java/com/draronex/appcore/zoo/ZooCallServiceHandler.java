/*
 * Forwards a named service call from the packet reader to the cloud and writes the reply back onto
 * the channel. handleRequest first makes sure the SessionManager holds a successful login result,
 * refreshing and polling if it does not. It then reads four strings, plus a flag byte when
 * requestType is 1, and picks an endpoint and invocation style from the service name and culture.
 * The reply is encoded by sendResponse into the channel, optionally after being stored in a temp
 * file. The packet status is set and taskSink.complete is called on every path.
 */
package com.draronex.appcore.zoo;

import com.draronex.settings.ModelProfile;

import android.text.TextUtils;
import android.util.Log;

import app.plugin.SessionManager;
import com.draronex.appcore.diagnosis.DiagnosisUtils;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.INetServiceCatcher;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.NetServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.DataUtils;
import app.files.FileUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public final class ZooCallServiceHandler extends PinContext {

    @Override
    public final void handleRequest(final ByteReader reader) {
        SessionManager updater = appCore.packageUpdater;
        // A session counts as usable only when a result exists, its ErrorCode is 0 and it carries
        // a Result object.
        boolean needRetry = updater.result == null || updater.result.ErrorCode != 0 || updater.result.Result == null;
        if (needRetry) {
            updater.refreshSession();

            // Polls after the refresh: checks run at i = 0 through 6, with a 400 ms sleep after
            // each of the first six. That is at most 2400 ms of waiting before giving up.
            for (int i = 0; ; ++i) {
                needRetry = updater.result == null || updater.result.ErrorCode != 0 || updater.result.Result == null;
                if (!needRetry || i > 5) {
                    break;
                }
                DataUtils.sleepQuietly(400);
            }
        }
        // Still no usable session: replies 65534 with empty text and completes the channel without
        // reading the request body.
        if (needRetry) {
            sendResponse(65534, "");
            DiagnosisUtils.setStatus(channel.getPacket(), 65530);
            taskSink.complete(channel);
            return;
        }
        // ---- login ok -----
        LoginServiceResult svcResult = (LoginServiceResult) updater.result.Result;

        String serviceName = reader.readString("UTF-8");
        String strInvoke = reader.readString("UTF-8");
        String content = reader.readString("UTF-8");
        String contentType = reader.readString("UTF-8");

        // The trailing flag byte is present only when requestType is 1; otherwise nothing more is
        // read.
        boolean writeToFile = requestType == 1 ? reader.readByte() == 1 : false;
        String sessionID = svcResult.SessionID;
        String culture = appCore.settings.state.productInfo.getUserProfile().getCulture();
        String cloudUrl = appCore.settings.state.productInfo.getModelProfile().getCloudPadServiceUri();
        // Example: a service name starting with "draronex.net.online_s" and culture "en-US"
        // selects the online auth URI. Culture "zh-CN" lowercases to contain "cn", so the model
        // profile's cloud pad URI is kept. An empty culture also keeps it.
        boolean isGuangshicheAuth = !TextUtils.isEmpty(serviceName) && serviceName.startsWith("draronex.net.online_s")
                && !TextUtils.isEmpty(culture) && !culture.toLowerCase(Locale.ENGLISH).contains("cn");
        if (isGuangshicheAuth)
            cloudUrl = ModelProfile.onlineAuthServiceUri;

        NetPadCloudAuthService cloud = new NetPadCloudAuthService(cloudUrl);
        CallServiceParameter parameter = new CallServiceParameter();
        parameter.ServiceName = serviceName;
        parameter.Invoke = strInvoke;
        parameter.Content = content;
        parameter.ContentType = contentType;
        parameter.SessionID = sessionID;
        parameter.CultureInfo = culture;

        OperatingResult<String> operatingResult;
        // The online path calls "OnlineSCallService" with 10000 and 10000 as its last two
        // arguments. It defaults an empty ContentType to a form-encoded type. The other path goes
        // through callServiceWithRef.
        if (isGuangshicheAuth) {
            TypeReference<OperatingResult<String>> processor = new TypeReference<OperatingResult<String>>() {};
            if (TextUtils.isEmpty(parameter.ContentType)) {
                parameter.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
            }
            operatingResult = cloud.invoke("OnlineSCallService", parameter, processor, 10000, 10000);
        } else {
            // The catcher logs errors and otherwise accepts every outcome; the result is judged
            // afterwards by isSuccess.
            INetServiceCatcher processor = new INetServiceCatcher() {
                @Override
                public boolean onCancel() {
                    return false;
                }

                @Override
                public boolean onSuccess(NetServiceResult response) {
                    return true;
                }

                @Override
                public boolean onError(Throwable throwable) {
                    Log.e("ZooCallService", "call service failed: " + throwable.getMessage());
                    return true;
                }
            };
            operatingResult = cloud.callServiceWithRef(parameter, processor);
        }

        // A null or unsuccessful result triggers another session refresh before replying 65534
        // with empty text.
        if (operatingResult == null || !operatingResult.isSuccess()) {
            updater.refreshSession();
            sendResponse(65534, "");
            DiagnosisUtils.setStatus(channel.getPacket(), 65530);
        } else {
            String resultText = operatingResult.Result;
            // When the flag is set, the result text is written to filesDir/temps/.CallServiceTemp
            // and the path is sent instead. If the write fails, the raw text is sent.
            if (writeToFile) {
                String appHome = AppContextProvider.getContext().getFilesDir().getPath();
                String temps = appHome.endsWith(File.separator) ? appHome : appHome + File.separator;
                temps += "temps" + File.separator;
                temps += ".CallServiceTemp";
                if (FileUtils.writeString(temps, resultText, "UTF-8", false)) {
                    resultText = temps;
                }
            }

            sendResponse(0, resultText);
            DiagnosisUtils.setStatus(channel.getPacket(), 65530);
        }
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

        // Layout is a 2-byte big-endian code, then the UTF-8 text and a 0 byte, written twice.
        // Example: errNo 0 with "ab" gives 8 bytes: 00 00 61 62 00 61 62 00. Empty text gives 00
        // 00 00 00 after the code.
        byte[] response = new byte[2 + ((buf == null ? 0 : buf.length) + 1) * 2];
        response[0] = (byte) ((errNo & 0xFF00) >> 8);
        response[1] = (byte) (errNo & 0x00FF);

        if (buf == null) {
            response[2] = 0;
            response[3] = 0;
        } else {
            System.arraycopy(buf, 0, response, 2, buf.length);
            response[2 + buf.length] = 0;

            // The second copy starts right after the first terminator, at offset 2 + len + 1.
            System.arraycopy(buf, 0, response, 2 + buf.length + 1, buf.length);
            response[2 + buf.length * 2 + 1] = 0;
        }

        channel.setResponse(response);
    }

}
