/*
 * Runs one of two native tools as a diagnostic service, picked by mode: 0 drives a SelfTester, and
 * any other value drives VinScanner. Results and messages come back as listener callbacks and
 * become NativeMessages of type 121. While the service is running, those messages are queued on
 * messenger. Otherwise each one is sent at once as a DAVMNotification through the session
 * callback. The fields messenger, stopFlag and engine are not set by the constructor, so the
 * caller must assign them before onStart.
 */
package app.vm;

import diagnostic.service.BaseDiagnosticService;
import diagnostic.service.ListenerRegistry;

import listener.DefaultListener;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.peldatix.selftest.SelfTester;
import com.peldatix.selftest.SelfTestListener;
import com.peldatix.vinscan.VinScanner;
import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.framework.BaseDevice;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import app.listener.StatusListener;

import io.netty.util.concurrent.EventExecutorGroup;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VmSelfTestRunner extends BaseDiagnosticService
        implements SelfTestListener, StatusListener {

  /**
   * 0 selects the self-test path; any other value selects the VIN scanner path.
   */
  public final int mode;
  public BaseDevice messenger;
  public AtomicBoolean stopFlag;
  /**
   * Only the mode 0 paths use this field, and they cast it to SelfTester.
   */
  public Object engine;

  public VmSelfTestRunner(Context context, DiagnosticPackageInfo info,
                          EventExecutorGroup group, int mode) {
    super(context, info, group);
    this.mode = mode;
  }

  /**
   * Both modes clear stopFlag and the message queue before calling super.onStart, so nothing left
   * over from an earlier run is sent.
   */
  @Override
  public final void onStart() {
    switch (mode) {
      case 0: {
        stopFlag.set(false);
        messenger.clear();
        super.onStart();
        // Keywords are parsed as decimal integers, so ["12","7"] gives {12,7}; a non-numeric
        // keyword throws NumberFormatException out of onStart before the engine starts.
        final int[] keywordsInt = new int[packageInfo.getKeywords().length];
        for (int i = 0; i < packageInfo.getKeywords().length; i++) {
          keywordsInt[i] = Integer.valueOf(packageInfo.getKeywords()[i]);
        }
        ((SelfTester) engine).start(keywordsInt, null);
        break;
      }
      default: {
        stopFlag.set(false);
        messenger.clear();
        super.onStart();
        // vinParam is empty here, so libraryName always resolves to libvin.so.
        final String vinParam = "";
        final String libraryName = TextUtils.isEmpty(vinParam)
            ? "libvin.so" : vinParam;
        VinScanner.start(libraryName);
        break;
      }
    }
  }

  /**
   * The stop request goes to the engine only while stopFlag is clear; fromUser only changes the
   * log text.
   */
  @Override
  public final void sendExit(boolean fromUser) {
    switch (mode) {
      case 0: {
        if (!stopFlag.get()) {
          ((SelfTester) engine).stop();
          Log.i("VMSelfTest", "VM(SelfTest) stopping " + (fromUser ? "forced" : "normal"));
        }
        break;
      }
      default: {
        if (!stopFlag.get()) {
          VinScanner.stop();
          Log.i("VMVinScaner", "VM(VinScaner) stopping " + (fromUser ? "forced" : "normal"));
        }
        break;
      }
    }
  }

  /**
   * In both modes this only logs and returns false, so no command is handled here.
   */
  @Override
  public final boolean shouldHandle(String cmdCode, String data) {
    switch (mode) {
      case 0: {
        Log.d("VMSelfTest", cmdCode + " " + data);
        return false;
      }
      default: {
        Log.d("VMVinScaner", cmdCode + " " + data);
        return false;
      }
    }
  }

  @Override
  public final void registerHandlers(ListenerRegistry registry) {
    switch (mode) {
      case 0:
        registry.addListener(new DefaultListener());
        break;
      default:
        registry.addListener(new DefaultListener());
        break;
    }
  }

  @Override
  public void onSelfTestResult(int subtype, String content, boolean delivered) {
    if (running.get()) {
      NativeMessage m = null;
      try {
        m = NativeMessage.newInstance();
        m.setType((byte) 121);
        m.setCode((byte) 5);
        byte[] body = new byte[2];
        body[0] = (byte) (subtype & 255);
        body[1] = (byte) ((delivered ? 1 : 0) & 255);
        m.setBody(body);
        m.setSize((short) 2);
        messenger.enqueue(m);
        // Once the engine reports a false state, a code 3 message with the same body follows the
        // code 5 one.
        if (!((SelfTester) engine).getState()) {
          final NativeMessage m2 = NativeMessage.newInstance();
          m2.setType((byte) 121);
          m2.setCode((byte) 3);
          byte[] content2 = new byte[2];
          content2[0] = (byte) (subtype & 255);
          content2[1] = (byte) ((delivered ? 1 : 0) & 255);
          m2.setBody(content2);
          m2.setSize((short) 2);
          messenger.enqueue(m2);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      final NativeMessage m = NativeMessage.newInstance();
      m.setType((byte) 121);
      // Outside the running state only one message is sent, so its code already shows the engine
      // state: 5 if getState is true, otherwise 3.
      m.setCode((byte) (((SelfTester) engine).getState() ? 5 : 3));
      byte[] body = new byte[2];
      body[0] = (byte) (subtype & 255);
      body[1] = (byte) ((delivered ? 1 : 0) & 255);
      m.setBody(body);
      m.setSize((short) 2);
      final DAVMNotification notification = DAVMNotification.newInstance();
      notification.setAppId(packageInfo.getApplicationId());
      notification.setMessageTime(new Date());
      notification.setMessageType(m.getType());
      notification.setMessageCode(m.getCode());
      if (m.getSize() > 0) {
        // The body is sent as Base64, and an empty body is sent as null content.
        notification.setMessageContent(Base64.encodeToString(m.getBody(), 0, m.getSize(), Base64.DEFAULT));
      } else {
        notification.setMessageContent(null);
      }
      try {
        session.callback.serviceNotify(notification.toJson());
      } catch (RemoteException e) {
        e.printStackTrace();
      }
      // Both pooled objects are recycled only after serviceNotify returns or fails.
      notification.recycle();
      m.recycle();
    }
  }

  /**
   * The text goes out as a type 121, code 3 message with a UTF-8 body; an empty or null string
   * gives a zero-length body.
   */
  @Override
  public void onMessage(String msg) {
    if (running.get()) {
      try {
        final NativeMessage nm = NativeMessage.newInstance();
        nm.setType((byte) 121);
        nm.setCode((byte) 3);
        byte[] body = new byte[0];
        if (!TextUtils.isEmpty(msg)) {
          try {
            body = msg.getBytes("UTF-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        }
        nm.setBody(body);
        nm.setSize((short) body.length);
        messenger.enqueue(nm);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      final NativeMessage m = NativeMessage.newInstance();
      m.setType((byte) 121);
      m.setCode((byte) 3);
      byte[] body = new byte[0];
      if (!TextUtils.isEmpty(msg)) {
        try {
          body = msg.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }
      m.setBody(body);
      m.setSize((short) body.length);
      final DAVMNotification notification = DAVMNotification.newInstance();
      notification.setAppId(packageInfo.getApplicationId());
      notification.setMessageTime(new Date());
      notification.setMessageType(m.getType());
      notification.setMessageCode(m.getCode());
      if (m.getSize() > 0) {
        notification.setMessageContent(Base64.encodeToString(m.getBody(), 0, m.getSize(), Base64.DEFAULT));
      } else {
        notification.setMessageContent(null);
      }
      try {
        session.callback.serviceNotify(notification.toJson());
      } catch (RemoteException e) {
        e.printStackTrace();
      }
      notification.recycle();
      m.recycle();
    }
  }

  @Override
  public void onDone() {
    try {
      final NativeMessage m = NativeMessage.newInstance();
      m.setType((byte) 121);
      m.setCode((byte) 2);
      m.setBody(new byte[0]);
      m.setSize((short) 0);
      messenger.enqueue(m);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
