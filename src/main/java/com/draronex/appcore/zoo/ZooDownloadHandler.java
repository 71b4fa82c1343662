/*
 * Fetches a file from object storage for a packet request and reports the outcome both as a posted
 * JSON message and as the channel response. handleRequest registers this handler as a
 * BraleViaListener and starts the download. Completion arrives later through onDownloadNotified,
 * or immediately as a failure if the download cannot start. Both paths end in notifyDownloadState,
 * which removes nothing itself, so the listener is removed before each call to it.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosisUtils;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.appcore.bralevia.DownloadRequest;
import com.draronex.appcore.bralevia.BraleViaListener;
import com.draronex.appcore.bralevia.BraleViaTaskHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;

public final class ZooDownloadHandler extends PinContext implements BraleViaListener {

    /**
     * Same byte layout as the other handlers' sendResponse, a 2-byte big-endian status then the
     * text and a 0 byte twice. It is static and returns the bytes instead of setting them.
     */
    public static byte[] encodeResponse(int status, String text) {
        String result = TextUtils.isEmpty(text) ? "" : text;
        byte[] buf;
        try {
            buf = result.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            buf = null;
        }

        byte[] response = new byte[2 + ((buf == null ? 0 : buf.length) + 1) * 2];
        response[0] = (byte) ((status & 0xFF00) >> 8);
        response[1] = (byte) (status & 0x00FF);

        if (buf == null) {
            response[2] = 0;
            response[3] = 0;
        } else {
            System.arraycopy(buf, 0, response, 2, buf.length);
            response[2 + buf.length] = 0;

            System.arraycopy(buf, 0, response, 2 + buf.length + 1, buf.length);
            response[2 + buf.length * 2 + 1] = 0;
        }

        return response;
    }

    @Override
    public final void handleRequest(ByteReader reader) {
        String bucket = reader.readString("UTF-8");
        String path = reader.readString("UTF-8");
        String targetPath = reader.readString("UTF-8");

        BraleViaTaskHandler taskHandler = appCore.braleViaTaskHandler;
        // The listener must be registered before downloadFile so an END notification cannot be
        // missed.
        taskHandler.addListener(this);
        DownloadRequest request = new DownloadRequest();
        // Bucket and region are fixed; the first string read, called bucket here, is used as the
        // object key.
        request.bucket = "draronex-private";
        request.region = "oss-cn-shenzhen";

        request.key = bucket;
        File output = new File(path);
        // Only the parent directory of the requested path is passed on as the download target.
        request.targetDir = output.getParent();
        request.showProgress = false;
        boolean result = taskHandler.downloadFile(request);
        // A download that fails to start is reported at once as state 5, with the key as the file
        // name.
        if (!result) {
            taskHandler.removeListener(this);
            notifyDownloadState(5, bucket, "");
        }
    }

    @Override
    public final void onAutoCheckPackageResult(StateResult operatingResult) {

    }

    @Override
    public final void onDownloadNotified(DownloadTask task, DownloadNotification notification) {
        // Only END triggers a reply; START and PROGRESS are ignored.
        if (notification != null && !TextUtils.isEmpty(notification.getState())) {
            if (notification.getState().equals("START")) {

            } else if (notification.getState().equals("PROGRESS")) {

            } else if (notification.getState().equals("END")) {
                BraleViaTaskHandler taskHandler = appCore.braleViaTaskHandler;
                taskHandler.removeListener(this);

                // An error or a cancellation both report state 5; otherwise state 4 reports
                // success with no error text.
                if (notification.isHasError() || notification.isCanceled()) {
                    notifyDownloadState(5, notification.getUrl(), "download failed or cancelled");
                } else {
                    notifyDownloadState(4, notification.getUrl(), null);
                }
            }
        }
    }

    @Override
    public final void onCheckResult(StateResult operatingResult) {

    }

    @Override
    public final void onUploadResult(StateResult operatingResult) {

    }

    @Override
    public final void onLocalFilesResult(StateResult operatingResult) {

    }

    @Override
    public final void onQcFileListResult(OperatingResult operatingResult) {

    }

    @Override
    public final void onFileListResult(StateResult operatingResult) {

    }

    /**
     * 通知下载状态：4 为下载完成，5 为下载失败
     */
    public final void notifyDownloadState(int status, String fileName, String error) {
        // The state object is created once per message, so fileName and msgType are fixed by the
        // first call. Later calls update only the text and code.
        if (message.upDownloadState == null) {
            message.upDownloadState = new ZooMessage.UpDownloadState();
            message.upDownloadState.fileName = fileName;
            message.msgType = 1;
        }
        message.upDownloadState.stateText = error;
        message.upDownloadState.stateCode = status;

        // The JSON message is posted before the channel reply is built.
        String json = JSON.toJSONString(message);
        taskSink.postMessage(json);

        byte[] response;
        int sateCode;
        // State 4 maps to reply code 0 and packet status 65530, and state 5 to 404 and 65532. Any
        // other state sends no body and status 65532.
        switch (status) {
            case 4:
                response = encodeResponse(0, "download ok.");
                sateCode = 65530;
                break;
            case 5:
                response = encodeResponse(404, "download failed.");
                sateCode = 65532;
                break;
            default:
                response = null;
                sateCode = 65532;
                break;
        }

        // The channel is reset first so the type 17 header, status and response are written onto a
        // clean packet.
        channel.reset();
        channel.getPacket().getHeader().getFixedHeader().setType(17);
        DiagnosisUtils.setStatus(channel.getPacket(), sateCode);
        channel.setResponse(response);

        taskSink.complete(channel);
    }

}
