/*
 * Serves local service calls named in the packet without contacting the generic cloud endpoint.
 * handleRequest reads the service name, invoke, content and content type, plus a flag byte when
 * requestType is 1. It dispatches on the service name and builds result text. The text can be
 * replaced by a temp-file path, and is encoded by sendResponse. The packet status is 65530 on
 * every path, and the channel is completed at the end.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.diagnosis.DiagnosisUtils;
import com.draronex.dcloud.CryptoUtils;
import com.draronex.dcloud.models.LingPaoCertificateResult;
import com.draronex.dcloud.oem.fca.FCAAutoAuthSvc;
import com.draronex.dcloud.oem.fca.model.FCABaseResult;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.ByteReader;
import app.diagnosis.storage.DiagnosisPaths;
import app.files.FileUtils;
import diagnostic.service.ServiceNotifier;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public final class ZooServiceHandler extends PinContext {

    /**
     * Service name that selects the certificate branch.
     */
    private static final String TDSSERVICE = "TDS810DService";

    @Override
    public final void handleRequest(final ByteReader reader) {
        String serviceName = reader.readString("UTF-8");
        String strInvoke = reader.readString("UTF-8");
        String content = reader.readString("UTF-8");
        String contentType = reader.readString("UTF-8");

        // The trailing flag byte exists only when requestType is 1.
        boolean writeToFile = requestType == 1 ? reader.readByte() == 1 : false;

        String resultText = "";
        int statusCode;

        // A missing service name or invoke gives status 65534 with empty text.
        if (TextUtils.isEmpty(serviceName) || TextUtils.isEmpty(strInvoke)) {
            statusCode = 65534;
        } else {
            statusCode = 0;
            switch (serviceName) {
                case "FCAAutoAuth":
                    // Without network, a result with code 20001 is returned as text instead of
                    // calling the service.
                    if (AppCore.instance.settings.state.networkAvailable) {
                        resultText = FCAAutoAuthSvc.doProcess(strInvoke, content);
                    } else {
                        resultText = new FCABaseResult(20001, "Network unavailable.").toString();
                    }
                    break;
                case TDSSERVICE: {
                    if (strInvoke.equals("GetCert")) {
                        // The certificate is read from an encrypted file named TDS810Cert in the
                        // .Cert directory under the app's data directory.
                        String certDir = DiagnosisPaths.draronexDir(AppContextProvider.getContext()) + "/.Cert";
                        String dropFilePath = certDir + "/" + "TDS810Cert";
                        String jsonStrCert = FileUtils.readText(new File(dropFilePath), "UTF-8");
                        // A missing or undecryptable file leads to empty text, and the branch
                        // answers with ServiceNotifier(3) as JSON.
                        jsonStrCert = CryptoUtils.decryptDes(jsonStrCert);
                        if (TextUtils.isEmpty(jsonStrCert)) {
                            resultText = JSON.toJSONString(new ServiceNotifier(3));
                            break;
                        }
                        LingPaoCertificateResult result = JSON.parseObject(jsonStrCert, LingPaoCertificateResult.class);
                        // A record that does not parse, or fails isCertificateValid, gets the same
                        // ServiceNotifier(3) answer.
                        if (result == null || !result.isCertificateValid()) {
                            resultText = JSON.toJSONString(new ServiceNotifier(3));
                            break;
                        }
                        try {
                            // The Base64 cert is written next to the source file as
                            // TDS810Cert.P12. The reply is JSON with the password and that file
                            // path. A failed write or decode falls back to ServiceNotifier(3).
                            byte[] cert = Base64.decode(result.cert, Base64.NO_WRAP);
                            dropFilePath = certDir + "/" + "TDS810Cert.P12";
                            if (FileUtils.writeBytes(dropFilePath, cert)) {
                                Map<String, String> specialPorcessResult = new HashMap<>();
                                specialPorcessResult.put("password", result.pass);
                                specialPorcessResult.put("cert", dropFilePath);
                                resultText = JSON.toJSONString(specialPorcessResult);
                            } else {
                                resultText = JSON.toJSONString(new ServiceNotifier(3));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            resultText = JSON.toJSONString(new ServiceNotifier(3));
                        }
                        break;
                    }
                    // Any invoke other than "GetCert" on this service answers ServiceNotifier(3).
                    resultText = JSON.toJSONString(new ServiceNotifier(3));
                    break;
                }
                // An unknown service name still gets status 0, with empty text.
                default:
                    break;
            }
        }

        // Only a status-0 result is redirected to filesDir/temps/.CallServiceTemp. If the write
        // fails, the text itself is sent.
        if (statusCode == 0 && writeToFile) {
            String appHome = AppContextProvider.getContext().getFilesDir().getPath();
            String temps = appHome.endsWith(File.separator) ? appHome : appHome + File.separator;
            temps += "temps" + File.separator;
            temps += ".CallServiceTemp";
            if (FileUtils.writeString(temps, resultText, "UTF-8", false)) {
                resultText = temps;
            }
        }

        sendResponse(statusCode, resultText);
        // 65530 is set even when statusCode is 65534; the failure is carried only in the response
        // bytes.
        DiagnosisUtils.setStatus(channel.getPacket(), 65530);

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

        // Size is 2 + (len + 1) * 2. Example: code 0xFFFE with "x" gives FF FE 78 00 78 00.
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
