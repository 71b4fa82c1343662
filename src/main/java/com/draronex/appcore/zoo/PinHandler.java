/*
 * Reads a pin request from a ByteReader, checks the login stored in appCore.packageUpdater, fills
 * the shared pinTask and submits it to the executor, where the cloud calls run. Some failures are
 * answered here at once: an invalid session gets a JSON error and a session refresh, an
 * out-of-range action gets only a status notification, and empty params get a binary failure
 * packet.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosisUtils;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.framework.ByteReader;

import app.files.FileUtils;

import io.netty.util.concurrent.EventExecutorGroup;

import java.io.File;

public final class PinHandler extends PinContext
{
    /**
     * One task instance serves every request, so values set by one action, such as the price
     * query, trade id, request id and QR code, remain for later actions.
     */
    public final PinTask pinTask = new PinTask(this);

    @Override
    public final void handleRequest(ByteReader br)
    {
        if (message.cloudServiceState == null)
            message.cloudServiceState = new ZooMessage.CloudServiceState();

        // Check Login
        OperatingResult r = appCore.packageUpdater.result;
        // A missing login result, a positive error code or a missing payload all count as an
        // invalid session; the refresh starts only after the error is sent.
        if (r == null || r.ErrorCode > 0 || r.Result == null) {
            message.cloudServiceState.code = 20004;
            message.cloudServiceState.subCode = 0;
            message.cloudServiceState.subCodeText = "session invalid";
            statusNotifier.notifyStatus(65532);
            channel.sendJson(JSON.toJSONString(message));
            appCore.packageUpdater.refreshSession();
            return;
        }

        // Get action code
        int action = br.readUnsignedShort();
        // readUnsignedShort gives 0–65535, so values 4–99 are rejected while 0–3 and 100 upward
        // pass; 101 takes the pay branch, and 100 reads params like 0–3.
        if (action > 3 || action < 0)
        {
            if (action < 100) {
                statusNotifier.notifyStatus(65532);
                return;
            }
        }

        pinTask.action = action;

        EventExecutorGroup group = executor;
        if (action > 100) { // pay actions
            // payAccount
            pinTask.cardPayAccount = br.readString("UTF-8");
            group.submit(pinTask);
            return;
        }

        // Post args to cloud service
        String params = br.readString("UTF-8");
        if (TextUtils.isEmpty(params)) {
            DiagnosisUtils.setStatus(replyPacket, 65532);
            // NUL-terminated error message
            replyPacket.setBody(new byte[]{112, 97, 114, 97, 109, 101, 116, 101, 114, 105, 110, 118, 97, 108, 105, 100, 0});
            channel.sendPacket(replyPacket);
        }
        else {
            // A value starting with a slash is read as a file path and replaced by that file's
            // UTF-8 text when the file exists.
            if (params.startsWith("/")) {
                File pf = new File(params);
                if (pf.exists()) {
                    params = FileUtils.readText(pf, "UTF-8");
                }
            }
            pinTask.paramsJson = params;
            pinTask.sessionId = ((LoginServiceResult) r.Result).SessionID;
            pinTask.draronexPayAccount = ((LoginServiceResult) r.Result).SerialNo;
            group.submit(pinTask);
        }
    }
}
