/*
 * Forwards DFU callback events to the adapter's handler as messages, so they are processed on the
 * handler's thread: responses as what 3, status as what 1 and errors as what 2. Status and error
 * callbacks first update the adapter's status and connected fields, so those fields are current
 * before the message is handled.
 */
package bluetooth.dfu;

import core.DfuCallback;
import app.packet.Response2;
import log.Logger2;

import android.os.Handler;

public final class AdapterCallback extends DfuCallback {

   public final BaseDfuAdapter adapter;

   public AdapterCallback(BaseDfuAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public final void onResponse(Response2 rsp) {
      adapter.handler.sendMessage(adapter.handler.obtainMessage(3, rsp));
   }

   @Override
   public final void onStatus(int status) {
      adapter.status = status;
      // bit 0x200 of the status marks an established connection
      adapter.connected = (status & 512) == 512;
      adapter.handler.sendMessage(adapter.handler.obtainMessage(1, status));
   }

   @Override
   public final void onError(int errorCode) {
      // The flag is cleared before the message is queued, so any reader sees the link as down even
      // before the handler runs.
      adapter.connected = false;
      Logger2.assertLog(String.format("onError: 0x%04X", errorCode));
      ErrorInfo errorInfo = new ErrorInfo();
      // Every error from this path gets type 65536, and the device's code is passed through
      // unchanged.
      errorInfo.errorType = 65536;
      errorInfo.errorCode = errorCode;
      adapter.handler.sendMessage(adapter.handler.obtainMessage(2, errorInfo));
   }
}
