/*
 * Opens a PDF on the device on behalf of the diagnostic side, with the branch chosen by `mode`
 * when the handler is built. In mode 0 a service packet's body carries a UTF-8 file path, which is
 * passed to an ACTION_VIEW intent typed as application/pdf. If no viewer is installed, result 23
 * is sent with a JSON message holding a reader download address. The request is then echoed back
 * through sendMessage. Any other mode besides 1 answers immediately with an empty body under code
 * 3, and user input is never consumed.
 */
package com.draronex.appcore.diagnosis;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.PdfMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmClient;
import app.comm.channel.FilePacket;

import java.io.File;

/**
 * 通知车机打开本地pdf文件
 */
public final class PdfOpenHandler extends BaseProcessor {
    /**
     * Fixed at construction; 0 and 1 pick their own branch in every callback, and any other value
     * takes the default branch.
     */
    public final int mode;

    public PdfOpenHandler(DiagnosisController context, int id, int mode) {
        super(context, id);
        this.mode = mode;
    }

    @Override
    public final void onStart(int flag) {
        switch (mode) {
            case 0:
                handleStepA(flag);
                break;
            case 1:
                handleStepB(flag);
                break;
            default:
                handleStepC(flag);
                break;
        }
    }

    @Override
    public final void onStop(int flag) {
        switch (mode) {
            case 0:
                handleStepD(flag);
                break;
            case 1:
                handleStepE(flag);
                break;
            default:
                handleStepF(flag);
                break;
        }
    }

    @Override
    public final void handleMessage(DAVMServiceClient sender, final FilePacket request, DAVMNotification pdu) {
        switch (mode) {
            case 0:
                onServiceMessage(sender, request, pdu);
                break;
            case 1:
                onDummyMessage(null, request, null);
                break;
            default:
                // Default branch: the parameter is time-stamped and its content cleared before
                // sendParameterAndReset, so it goes out with no content; then an empty body is
                // flushed with code 3.
                DiagnosisUtils.stampTime(context.parameter);
                context.parameter.setMessageContent(null);
                context.sendParameterAndReset();
                context.message.setBody("");
                context.message.setCode(3);
                context.flushMessage();
                break;
        }
    }

    /**
     * Modes 0 and default reroute to handleMessage with null sender and notification, so dummy
     * traffic takes the service path; only mode 1 keeps the dummy arguments.
     */
    @Override
    public final void handleDummyMessage(DavmClient sender, FilePacket request, DummyDAVMNotification pdu) {
        switch (mode) {
            case 0:
                handleMessage(null, request, null);
                break;
            case 1:
                onDummyMessage(sender, request, pdu);
                break;
            default:
                handleMessage(null, request, null);
                break;
        }
    }

    /**
     * Returns false in every mode, so no input is treated as handled here.
     */
    @Override
    public final boolean onUserInput(UserInput action) {
        switch (mode) {
            case 0:
                break;
            case 1:
                break;
            default:
                break;
        }
        return false;
    }

    private void handleStepA(int flag) {

    }

    private void handleStepB(int flag) {

    }

    private void handleStepC(int flag) {

    }

    private void handleStepD(int flag) {

    }

    private void handleStepE(int flag) {

    }

    private void handleStepF(int flag) {

    }

    private void onServiceMessage(DAVMServiceClient sender, final FilePacket request, DAVMNotification pdu) {
        ByteReader reader = new ByteReader();
        reader.reset(request.getBodyIndex(), request.getBody());

        try {
            // Any exception from reading the path or building the intent is only printed, so
            // execution still reaches sendMessage below.
            String path = reader.readString("UTF-8");

            Context rc = context.context;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Uri.fromFile yields a file URI; the MIME type limits the choice to apps that declare
            // PDF support.
            intent.setDataAndType(Uri.fromFile(new File(path)), "application/pdf");
            // NEW_TASK is required when startActivity is called from a Context that is not an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try{
                rc.startActivity(intent);
            }catch(ActivityNotFoundException e){
                // Reached when no installed app handles the intent; the reply carries a download
                // address for a reader under result code 23.
                PdfMessage message = new PdfMessage();
                message.pdfReaderUrl = "http://files.vendor.example/misc/AdobePDFReader.apk";
                String msgJson = JSON.toJSONString(message);
                sendResult(23,msgJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after both success and failure, so the request is always echoed once parsing is
        // attempted.
        sendMessage(request);

    }

    private void onDummyMessage(DavmClient sender, final FilePacket request, DummyDAVMNotification pdu) {
    }
}
