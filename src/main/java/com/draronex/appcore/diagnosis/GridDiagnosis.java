/*
 * Decodes a table packet into a JSON grid and sends it with code 2, then answers a row choice by
 * writing the key back as the packet's selected index. The row count comes from the fixed header's
 * item count, and each row holds three escaped UTF-8 strings read in order from the body. onStart
 * and onStop both drop the stored packet, so onUserInput relies on a handleMessage call in
 * between.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.GridMessage;
import com.draronex.appcore.diagnosis.message.GridMessage.GridRow;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.comm.channel.FilePacket;
import app.pelnezo.DavmClient;

/**
 * 表格消息处理
 */
public final class GridDiagnosis extends BaseProcessor {

  public FilePacket response;

  @Override
  public final void onStart(int instanceIdx) {
    response = null;
  }

  @Override
  public final void onStop(int instanceIdx) {
    response = null;
  }

  @Override
  public final void handleMessage(DAVMServiceClient sender, FilePacket msg, DAVMNotification cmd) {
    response = msg;

    GridMessage message = new GridMessage();
    // title
    message.title = DataUtils.escapeString(msg.getHeader().getTitle());
    int rows = msg.getHeader().getFixedHeader().getItemCount();
    message.rows = new GridMessage.GridRow[rows];

    ByteReader reader = new ByteReader();
    reader.data = msg.getBody();
    reader.position = msg.getBodyIndex();

    // Rows are read one after another from the same reader position.
    for (int i = 0; i < rows; i++) {
      GridRow row;
      // If reading a row throws, the error is logged, that row slot stays null and the loop moves
      // on to the next row.
      try {
        row = new GridRow();
        row.cols = new String[3];
        for (int j = 0; j < 3; j++) {
          final String col = DataUtils.escapeString(reader.readString("UTF-8"));
          row.cols[j] = col;
        }
        message.rows[i] = row;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    String jsonString = message.toJsonString();

    context.message.setBody(jsonString);
    context.message.setCode(2);
    context.flushMessage();
  }

  @Override
  public final void handleDummyMessage(DavmClient sender, FilePacket msg, DummyDAVMNotification cmd) {
    handleMessage(null, msg, null);
  }

  @Override
  public final boolean onUserInput(UserInput responseHeader) {
    final int code = responseHeader.key;

    // The key is used directly as the selected index, e.g. key 3 marks row 3, and the whole packet
    // is then sent back.
    response.getHeader().getFixedHeader().setSelectedIndex(code);

    response.writeTo(context.buffer);
    DiagnosisUtils.stampTime(context.parameter);
    DiagnosisUtils.sendContent(context.buffer, context.parameter, context);

    return true;
  }

  public GridDiagnosis(DiagnosisController diagnosisController, int instanceIdx) {
    super(diagnosisController, instanceIdx);
  }
}
