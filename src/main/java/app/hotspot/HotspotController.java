/*
 * Owns the single HostapdClient and drives hotspot binding through it. getInstance builds a
 * controller on first use, and that controller creates the shared client for a loopback socket and
 * links the client back to itself. Through that link, HostapdClient.handleData reaches this
 * controller's service and registered fields. openHotspot starts or checks the connection, then
 * blocks on WaitHolder.waiter until handleData or readPacket wakes it. The fields are untyped, and
 * register, openHotspot and release each cast them to different types.
 */
package app.hotspot;

import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import app.screenshot.ScreenshotBridge;
import app.pelnezo.DavmClient;
import app.pelnezo.DavmNotificationForwarder;
import app.ota.ChannelWorker;
import com.peldatix.DiagnosticEventBridge;
import com.draronex.appcore.AppCore;
import com.draronex.diagnostic.davm.v1.dummy.DAVMDummyServiceImpl;
import com.draronex.diagnostic.framework.WaitHolder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HotspotController {

   public Object callback;
   public Object listener;
   public Object client;
   public Object service;
   public Object registered;
   public static HotspotController instance;

   /**
    * Type 2 only fills three fields with empty lists and leaves client unset; any other type
    * builds the hotspot client setup.
    */
   public HotspotController(int type) {
      switch (type) {
         case 2:
            this.listener = new ArrayList();
            this.service = new ArrayList();
            this.registered = new ArrayList();
            return;
         default:
            this.callback = null;
            this.listener = null;
            this.client = null;
            this.callback = new BroadcastSender();

            // The client is created only once per process; later controllers reuse it and take
            // over its owner link.
            if (HostapdClient.instance == null) {
               HostapdClient hostapdClient = new HostapdClient(0);
               // An unconnected Socket, so isConnected stays false until something connects it to
               // the stored address.
               hostapdClient.socket = new Socket();
               hostapdClient.address = new InetSocketAddress("127.0.0.1", 55666);
               "0123456789ABCDEF".toCharArray();
               HostapdClient.instance = hostapdClient;
            }

            this.client = HostapdClient.instance;
            ((HostapdClient) this.client).owner = this;
            return;
      }
   }

   /**
    * Double-checked, so the constructor runs only once even when two threads call this at the same
    * time on first use.
    */
   public static HotspotController getInstance() {
      if (instance == null) {
         synchronized (HotspotController.class) {
            if (instance == null) {
               instance = new HotspotController(0);
            }
         }
      }

      return instance;
   }

   /**
    * Treats registered as a once-only flag: once it is set, this returns true without calling the
    * service again. Any exception from the service counts as a failed registration.
    */
   public boolean register() {
      if (((AtomicBoolean) this.registered).get()) {
         return true;
      } else {
         boolean result;
         try {
            result = ((DAVMDummyServiceImpl) this.service).register(
                    0L,
                    null,
                    (DavmNotificationForwarder) this.listener
            );
         } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
         }

         if (result) {
            ((AtomicBoolean) this.registered).set(true);
            // Errors while attaching to AppCore are only printed, and registration still reports
            // success.
            DavmClient davmClient = (DavmClient) this.client;
            if (davmClient != null) {
               davmClient.enabled.set(true);
               AppCore appCore = davmClient.appCore;
               if (appCore != null) {
                  try {
                     appCore.attachClient(davmClient);
                  } catch (Exception ex) {
                     ex.printStackTrace();
                  }
               }
            }

            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * With fewer than two network interfaces, or a failed enumeration that leaves the count at 0,
    * the method returns false before changing anything.
    */
   public boolean openHotspot(ChannelWorker channelWorker) {
      int interfaceCount = 0;

      try {
         interfaceCount = Collections.list(NetworkInterface.getNetworkInterfaces()).size();
      } catch (SocketException ex) {
         ex.printStackTrace();
      }

      if (interfaceCount <= 1) {
         Log.d("SocketService", "当前设备不支持打开虚拟热点...");
         return false;
      } else {
         // Stored so handleData can reach the worker when binding succeeds.
         this.registered = channelWorker;
         HostapdClient hostapdClient = (HostapdClient) this.client;
         Socket socket = (Socket) hostapdClient.socket;
         String serial;
         // Without a connection, a background task is started and this thread blocks. With a
         // connection, the thread waits only when the stored hotspot serial is empty or differs
         // from the client's, after resending the serial.
         if (socket == null || !socket.isConnected()) {
            new Thread(new BackgroundTask(hostapdClient, 0)).start();
            WaitHolder.waiter.await();
         } else {
            serial = ApInfoReader.readHotspotSerial();
            if (TextUtils.isEmpty(serial) || !serial.equals((String) hostapdClient.serialNo)) {
               try {
                  hostapdClient.sendSerialNo((String) hostapdClient.serialNo);
               } catch (IOException ex) {
                  ex.printStackTrace();
               }

               WaitHolder.waiter.await();
            }
         }

         // The result reflects only the socket state after waking, not whether binding succeeded.
         Socket currentSocket = (Socket) hostapdClient.socket;
         return currentSocket != null && currentSocket.isConnected();
      }
   }

   /**
    * Closes callback as a file descriptor; a close failure is printed, and the field is still
    * cleared.
    */
   public void release() {
      if (this.callback != null) {
         try {
            ((ParcelFileDescriptor) this.callback).close();
         } catch (IOException ex) {
            ex.printStackTrace();
         }

         this.callback = null;
      }

      this.client = null;
      // The bridge is notified only when service is set.
      ScreenshotBridge bridge = (ScreenshotBridge) this.service;
      if (bridge != null) {
         ((DiagnosticEventBridge) bridge).sendPrintPdfFailed();
      }
   }

   /**
    * Leaves every field null; getInstance uses the int constructor instead.
    */
   public HotspotController() {}
}
