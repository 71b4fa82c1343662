/*
 * Builds a power-graph JSON model from each packet and sends it with code 24. The model holds a
 * speed axis, an rpm gauge, a y axis, cylinder values, two buttons and help text. It keeps up to
 * 20 earlier cylinder arrays as history lines. The model persists, so each packet after the first
 * pushes the previous cylinder array into history. A key stored by onUserInput is echoed after the
 * next send. onStart must run before handleMessage to create the history; onStop empties it and
 * drops the model.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.DTCMessage.ButtonItem;
import com.draronex.appcore.diagnosis.message.PowerGraphMessage;
import com.draronex.appcore.diagnosis.message.PowerGraphMessage.AirCylinder;
import com.draronex.appcore.diagnosis.message.PowerGraphMessage.EngineRoteSpeed;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.comm.channel.FilePacket;
import app.pelnezo.DavmClient;

import java.util.ArrayList;

public final class PowerGraphDiagnosis extends BaseProcessor {

  public PowerGraphMessage model;

  // keeps the last 20 cylinder snapshots as a ring buffer
  void prepare(AirCylinder[] item) {
    if (item == null) {
      return;
    }

    // Until 20 entries exist, snapshots are appended. After that the cursor slot is overwritten
    // and the cursor advances, wrapping from 20 back to 0, so it points at the oldest entry.
    if (history.entries.size() < 20) {
      history.entries.add(item);
    } else {
      history.entries.set(history.cursor, item);
      history.cursor++;
      if (history.cursor >= 20) {
        history.cursor -= 20;
      }
    }
  }

  @Override
  public final void onStart(int instanceIdx) {
    // History is created only once per instance and survives restarts; onStop only empties it.
    if (null == history) {
      history = new CylinderHistory();
      history.entries = new ArrayList();
      history.cursor = 0;
    }
  }

  @Override
  public final void onStop(int instanceIdx) {
    if (null != history) {
      history.reset();
    }
    model = null;
  }

  @Override
  public final void handleMessage(DAVMServiceClient sender, FilePacket msg, DAVMNotification cmd) {

    // Buttons are set up once, on the first packet; later packets first archive the previous
    // cylinders.
    if (null == model) {
      model = new PowerGraphMessage();
      model.buttons = new ButtonItem[2];
      model.buttons[0] = new ButtonItem();
      model.buttons[0].enabled = true;
      model.buttons[0].key = 1988;
      model.buttons[0].mask = 0;
      model.buttons[1] = new ButtonItem();
      model.buttons[1].enabled = true;
      model.buttons[1].key = 1987;
      model.buttons[1].mask = 0;
    } else {
      prepare(model.airCylinders);
    }

    model.title = msg.getHeader().getTitle();
    ByteReader reader = new ByteReader();
    reader.data = msg.getBody();
    reader.position = msg.getBodyIndex();

    // width
    final int powerWidth = reader.readByte();
    // Start Rpm
    long startRpm = reader.readUInt32();
    // cRpm
    final long cRpm = reader.readUInt32();
    final int count = reader.readByte();
    // The axis has count + 1 evenly spaced marks, e.g. start 800, step 1000 and count 3 give 800,
    // 1800, 2800 and 3800.
    int[] rpms = new int[count + 1];
    for (int i = 0; i < rpms.length; i++) {
      rpms[i] = (int) startRpm;
      startRpm += cRpm;
    }

    model.speedLines = rpms;
    // Fewer than two marks (count 0) leaves the model unsent and only releases key 65529.
    if (model.speedLines.length < 2) {
      context.sendUnlockSelectedKey(65529);
      return;
    }

    // -------------------- Engine Rpm --------------------
    model.engineRoteSpeed = new EngineRoteSpeed();
    final int engineCount = reader.readByte();
    model.engineRoteSpeed.name = reader.readString("UTF-8");
    model.engineRoteSpeed.unit = reader.readString("UTF-8");
    final String middle = reader.readString("UTF-8");// @NoMeaning
    model.engineRoteSpeed.value = (int) reader.readUInt32();

    int yMax = rpms[rpms.length - 1];
    int yMin = rpms[0];
    // The rpm is placed as a fraction of the axis span: on 800 to 3800, an rpm of 2300 gives 0.5.
    // Values below the start clamp to 0; values above the end stay above 1.
    float per = (model.engineRoteSpeed.value - yMin) * 1.0f / (yMax - yMin);
    model.engineRoteSpeed.percent = ((per < 0f) ? (0f) : per);

    // --- Start reading top
    long topStart = reader.readUInt32();
    final long cTop = reader.readUInt32();
    final int topCount = reader.readByte();
    int[] ytops = new int[topCount + 1];
    for (int i = 0; i < ytops.length; i++) {
      ytops[i] = (int) topStart;
      topStart += cTop;
    }

    model.yLines = ytops;
    // Unlike the speed axis, the y axis needs a count of at least 2, meaning three or more marks.
    if (topCount < 2) {
      context.sendUnlockSelectedKey(65529);
      return;
    }

    //-------------------- AirCylinders --------------------
    final byte airCount = reader.readByte();
    // Each cylinder gets its index as id; the hold and unit strings are read only to advance the
    // reader.
    model.airCylinders = new AirCylinder[airCount];
    AirCylinder a;
    for (int i = 0; i < airCount; i++) {
      a = new AirCylinder();
      a.id = i;
      a.state = reader.readByte();
      a.name = reader.readString("UTF-8");
      final String hold = reader.readString("UTF-8");// @NoMeaning
      final String unit = reader.readString("UTF-8");// @NoMeaning
      a.value = (int) reader.readUInt32();

      model.airCylinders[i] = a;
    }

    //-------------------- Buttons --------------------
    model.buttons[1].text = DataUtils.escapeString(reader.readString("UTF-8"));
    model.buttons[0].text = DataUtils.escapeString(reader.readString("UTF-8"));

    model.helpContent = DataUtils.escapeString(reader.readString("UTF-8"));

    model.historyLines = new ArrayList<>();
    for (int i = 0; i < history.entries.size(); i++) {
      AirCylinder[] item = (AirCylinder[]) history.entries.get(i);
      model.historyLines.add(item);
    }

    final int code;
    UserInput userInput = this.request;
    // An active request stored by onUserInput has its key echoed and then overwritten with -1987;
    // without one, 65529 is released.
    if (null != userInput && userInput.isActive()) {
      code = userInput.key;
      userInput.key = -1987;
    } else {
      code = 65529;
    }

    context.message.setBody(model.toJsonString());
    context.message.setCode(24);
    context.flushMessage();

    context.sendUnlockSelectedKey(code);
  }

  @Override
  public final void handleDummyMessage(DavmClient sender, FilePacket msg, DummyDAVMNotification cmd) {
    handleMessage(null, msg, null);
  }

  public UserInput request;
  public CylinderHistory history;

  @Override
  public final boolean onUserInput(UserInput responseHeader) {
    final int code = responseHeader.key;

    // Keys other than 65532, 0 to 20 and 1987 return false.
    if (code == 65532 || (code >= 0 && code <= 20) || code == 1987) {
    } else {
      return false;
    }

    // Key 1987 clears the history and sets the input's key to -1987 instead of storing it.
    if (code == (1987)) {
      responseHeader.key = -1987;
      if (null != history) {
        history.reset();
      }
    } else {
      request = responseHeader;
    }

    return true;
  }

  public PowerGraphDiagnosis(DiagnosisController diagnosisController, int instanceIdx) {
    super(diagnosisController, instanceIdx);
  }
}
