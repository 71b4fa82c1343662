package com.draronex.appcore.zoo;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosisUtils;
import com.draronex.diagnostic.framework.ByteReader;

import app.download2.DownloadTask;

/**
 * Zoo request that downloads a file straight from its URL (app.download2.DownloadTask). The
 * download states reach the web UI as UpDownloadState messages: 1 start, 2 progress, 4 done,
 * 5 failed; the engine gets its reply once the download has ended (4 or 5).
 */
public final class ZooKeyHandler extends PinContext {

    /** Request: the URL, then the path the file is saved to. */
    @Override
    public final void handleRequest(ByteReader reader) {
        String url = reader.readString("UTF-8");
        String savePath = reader.readString("UTF-8");
        DownloadTask task = new DownloadTask();
        task.url = url;
        task.savePath = savePath;
        task.callback = this;
        executor.submit(task);
    }

    public final void notifyDownloadState(int status, String url, String text) {
        postState(taskSink, status, url, text);
    }

    /** The states of a background download (BackgroundDownloadTask) go through the status link. */
    public final void notifyBackgroundDownloadState(int status, String url, String text) {
        postState(statusNotifier, status, url, text);
    }

    private void postState(IConnection sink, int status, String url, String text) {
        if (message.upDownloadState == null) {
            message.upDownloadState = new ZooMessage.UpDownloadState();
            message.upDownloadState.fileName = url;
            message.msgType = 1;
        }
        message.upDownloadState.stateText = text;
        message.upDownloadState.stateCode = status;
        sink.postMessage(JSON.toJSONString(message));

        // the engine waits for the end of the download only
        if (status != 4 && status != 5) {
            return;
        }
        channel.reset();
        channel.getPacket().getHeader().getFixedHeader().setType(17);
        if (status == 4) {
            DiagnosisUtils.setStatus(channel.getPacket(), 65530);
            channel.setResponse(ZooDownloadHandler.encodeResponse(0, "download ok."));
        } else {
            DiagnosisUtils.setStatus(channel.getPacket(), 65532);
            channel.setResponse(ZooDownloadHandler.encodeResponse(404, "download failed."));
        }
        sink.complete(channel);
    }
}
