/*
 * Turns an incoming packet into a JSON form description for the UI, then returns the user's answer
 * inside that same packet. handleMessage stores the packet in response, reads one UTF-8 JSON
 * layout string from the body starting at the body index, and flushes the form with code 42.
 * onUserInput reuses response, so it needs an earlier handleMessage call. The dummy path delegates
 * with a null sender and notification.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.FormMessage;
import com.draronex.appcore.diagnosis.message.FormMessage.FormLayout;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.comm.channel.FilePacket;
import app.pelnezo.DavmClient;

public final class FormDiagnosis extends BaseProcessor {

  public FilePacket response;

  @Override
  public final void onStart(int instanceIdx) {

  }

  @Override
  public final void onStop(int instanceIdx) {

  }

  @Override
  public final void handleMessage(DAVMServiceClient sender, FilePacket msg, DAVMNotification cmd) {
    // Kept so onUserInput can write the reply into this packet's header and body.
    response = msg;

    String title = msg.getHeader().getTitle();
    ByteReader reader = new ByteReader();
    reader.data = msg.getBody();
    reader.position = msg.getBodyIndex();

    FormMessage message = new FormMessage();
    message.title = title;

    // form layout
    message.formLayout = JSON.parseObject(reader.readString("UTF-8"), FormLayout.class);

    context.message.setBody(JSON.toJSONString(message));
    context.message.setCode(42);
    context.flushMessage();
  }

  @Override
  public final void handleDummyMessage(DavmClient sender, FilePacket msg, DummyDAVMNotification cmd) {
    handleMessage(null, msg, null);
  }

  @Override
  public final boolean onUserInput(UserInput responseHeader) {
    final int code = responseHeader.key;

    // Key 65532 only releases the selected key; no packet is sent back.
    if (code == 65532) {
      context.sendUnlockSelectedKey(code);
    } else {
      if (null != responseHeader.values && responseHeader.values.length > 0) {
        // Values are encoded with the user's culture; a null result, or a missing or empty values
        // array, leaves the original body in place.
        byte[] args = encodeStrings(context.settings.getUserProfile().getCulture(), responseHeader.values);
        if (null != args) {
          response.setBody(args);
        }
      }

      // Any other key becomes the packet status before the packet is written to the shared buffer
      // and sent.
      DiagnosisUtils.setStatus(response, code);
      response.writeTo(context.buffer);
      DiagnosisUtils.stampTime(context.parameter);
      DiagnosisUtils.sendContent(context.buffer, context.parameter, context);
    }
    return true;
  }

  public FormDiagnosis(DiagnosisController diagnosisController, int instanceIdx) {
    super(diagnosisController, instanceIdx);
  }
}
