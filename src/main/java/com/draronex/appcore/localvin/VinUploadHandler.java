/*
 * Runs one VIN report on a background looper and reports the outcome to JavaScript. For message 0
 * it first uploads the VIN picture with a token header, if one is given, and swaps the local
 * picture path for the value the server returns. It then calls the cloud reportVIN service.
 * Picture failures set code 20005 and report failures set 20002. The result goes out as an
 * UPLOAD_VIN_RESULT event, after which busy is cleared and the uploader's thread is quit, so each
 * handler serves one message.
 */
package com.draronex.appcore.localvin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.peldatix.DiagnosticEventBridge;
import com.peldatix.JavascriptEvent;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.dcloud.models.StateResult;

import app.download2.Downloader;
import app.download2.TransferException;

import java.util.HashMap;

public final class VinUploadHandler extends Handler {
    public final VinUploader uploader;
    public final String token;

    public VinUploadHandler(final VinUploader uploader, final Looper looper, final String token) {
        super(looper);
        this.uploader = uploader;
        this.token = token;
    }

    @Override
    public final void handleMessage(final Message message) {
        final VinUploader uploader = this.uploader;
        switch (message.what) {
            case 0: {
                int errorCode = 0;
                String errorText = "";
                // This code is used if a RuntimeException escapes. It stays 20005 during the
                // picture upload and becomes 20002 once the report step starts.
                int failureCode = 20005;
                final ReportVINServiceParameter parameter = (ReportVINServiceParameter) message.obj;
                StateResult result = null;
                final HashMap<String, String> header = new HashMap<>();
                header.put("token", token);
                try {
                    if (!TextUtils.isEmpty(parameter.vinpic)) {
                        final String content = Downloader.upload(parameter.vinpic, uploader.tracker.state.productInfo.getModelProfile().getCloudBraleViaBaseUri(), null, header);
                        header.clear();
                        if (!TextUtils.isEmpty(content)) {

                            //解析数据
                            result = JSON.parseObject(content, new TypeReference<StateResult<String>>() {
                            });
                            // Success needs code 0 and a non-empty data string. Anything else
                            // records the server message, or empty text when parsing gave null.
                            if (null != result && result.code == 0 && !TextUtils.isEmpty((String) result.data)) {

                            } else {
                                errorText = (result == null ? "" : result.msg);
                                errorCode = 20005;
                            }

                        } else {
                            //上传失败
                            errorText = "";
                            errorCode = 20005;
                        }

                    }
                    // This step is also reached when vinpic was empty, in which case result is
                    // still null. The report then goes out with vinpic set to null, so a failed
                    // upload does not stop the report.
                    if (null != result && !TextUtils.isEmpty((String) result.data)) {
                        parameter.vinpic = (String) result.data;
                    } else {
                        parameter.vinpic = null;
                    }

                    failureCode = 20002;
                    final NetPadCloudAuthService service = new NetPadCloudAuthService(uploader.tracker.state.productInfo.getModelProfile().getCloudPadServiceUri());
                    final OperatingResult operatingResult = service.reportVIN(parameter);
                    // If the picture failed but the report succeeds, errorCode stays 20005. A
                    // failed report overwrites it with 20002, so the report error wins when both
                    // steps fail.
                    if (null != operatingResult && operatingResult.ErrorCode == 0
                            && null != operatingResult.Result && ((BooleanServiceResult) operatingResult.Result).IsOK) {

                    } else {
                        errorText = (operatingResult != null ? operatingResult.Message : "");
                        errorCode = 20002;
                    }


                } catch (TransferException exception) {
                    exception.printStackTrace();
                    errorCode = 20005;
                    errorText = exception.getMessage();
                } catch (RuntimeException exception) {
                    exception.printStackTrace();
                    errorCode = failureCode;
                    errorText = exception.getMessage();
                }

                VinUploadListener listener = uploader.listener;;
                if (null != listener) {
                    // The listener must be a DiagnosticEventBridge, or this cast throws.
                    DiagnosticEventBridge bridge = (DiagnosticEventBridge) listener;

                    JavascriptEvent event = new JavascriptEvent();
                    JavascriptEvent.SendMailResult result1 = new JavascriptEvent.UploadVinResult();
                    result1.errorCode = (errorCode);
                    result1.errorText = (errorText);
                    // state is true only when neither step set an error code.
                    result1.state = ( errorCode == 0);
                    event.setFrom("VINUploader");
                    event.setData(result1);
                    event.setCode("UPLOAD_VIN_RESULT");
                    bridge.sendToJs(event.toString());
                }

                // Reached after success and after the caught failures alike, so busy is released
                // and the looper stops; a later upload starts a new thread.
                uploader.busy.set(false);
                if (null != uploader.thread) {
                    uploader.thread.quit();
                }
            }
            break;
            default:
                super.handleMessage(message);
        }
    }
}
