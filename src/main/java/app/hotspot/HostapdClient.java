/*
 * Exchanges framed messages with a hotspot service over a TCP socket. readPacket reads one frame:
 * three fixed header bytes, a length byte, the command and payload, and a checksum byte.
 * handleData acts on the frame's command byte. requestSerialNo writes a fixed request, and
 * sendSerialNo writes a frame carrying the local serial. On a serial reply, handleData either
 * sends the local serial to bind it or, when the two match, wakes the thread blocked in
 * HotspotController.openHotspot and moves the app state on. The fields are untyped; type 0 uses
 * them for the socket, target address, owning controller and serial.
 */
package app.hotspot;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.AppCore;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.WaitHolder;
import com.draronex.settings.AppState;
import vin.install.BroadcastInstallHandler;
import app.ota.ChannelWorker;
import app.bytes.HexUtils;
import vci.detect.ErrorListener;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;

public final class HostapdClient {

   /**
    * Socket for type 0 clients; the I/O methods cast it to Socket, and requestSerialNo, readPacket
    * and sendSerialNo check isConnected before touching it.
    */
   public Object socket;
   /**
    * Target endpoint set by HotspotController; close only closes it when it happens to be an
    * InputStream.
    */
   public Object address;
   /**
    * The HotspotController that created this client; handleData reads that controller's service
    * and registered fields.
    */
   public Object owner;
   /**
    * Serial as a String for type 0; each command-5 packet casts and compares it, so it must be set
    * before one arrives.
    */
   public Object serialNo;
   /**
    * Told of connect (0) and I/O failures (1) of the TCP VCI link; SocketComm sets it.
    */
   public ErrorListener listener;
   /**
    * Process-wide client, created once by HotspotController's default constructor.
    */
   public static HostapdClient instance;
   /**
    * Decides how toString reads the untyped fields.
    */
   public final int type;

   public HostapdClient(int type) {
      this.type = type;
   }

   /**
    * Each resource is closed in its own try, so one failure does not stop the rest. socket is
    * reset to null only when its close succeeds, and isConnected then reports false.
    */
   public void close() {
      try {
         if(this.socket != null) {
            ((Socket)this.socket).close();
         }

         this.socket = null;
      } catch (IOException ex) {
         ex.printStackTrace();
      }

      try {
         if(this.address instanceof InputStream) {
            ((InputStream)this.address).close();
         }

      } catch (IOException ex) {
         ex.printStackTrace();
      }

      try {
         if(this.owner instanceof OutputStream) {
            ((OutputStream)this.owner).close();
         }

      } catch (IOException ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Writes nothing when not connected, so the caller cannot tell whether the request went out.
    */
   public void requestSerialNo() throws IOException {
      if(this.isConnected()) {
         Log.d("HostapdService", "开始请求序列号...");
         OutputStream outputStream = ((Socket)this.socket).getOutputStream();
         // Fixed request in the frame layout that sendSerialNo builds: header, length 1, command
         // byte 5 and a checksum byte.
         byte[] SEND = {90, 90, 0, 1, 5, -7};
         outputStream.write(SEND);
         outputStream.flush();
      }

   }

   /**
    * Expects a packet from readPacket, where index 4 is the command byte that follows the four
    * header bytes.
    */
   public void handleData(byte[] readPacket) {
      Log.d("HostapdService", "==HostapdService handle data......");
      Log.d("HostapdService", "==action:" + readPacket[4]);
      // Every branch, including the serial reply and unknown commands, ends in a single broadcast
      // of this intent at the end of the method.
      Intent intent = new Intent("com.bosch.vdi.HOSTAPD");

      // Commands 0 and 3 both answer by asking for the serial; an IOException from that write is
      // only printed.
      if (readPacket[4] == 0) {
         intent.putExtra("CMD", "HOSTAPD_SET_SN");

         try {
            requestSerialNo();
         } catch (IOException ex) {
            ex.printStackTrace();
         }

      } else if (readPacket[4] == 1) {
         intent.putExtra("CMD", "HOSTAPD");
         intent.putExtra("STATUS", "CLOSED");
         // Commands 1 and 4 put the app into its inactive state through the controller's AppCore;
         // this is skipped when either of them is missing.
         HotspotController controller = (HotspotController) this.owner;
         if (controller != null) {
            AppCore appCore = (AppCore) controller.service;
            if (appCore != null) {
               appCore.handleAppState(false);
            }
         }

      } else if (readPacket[4] == 2) {
         intent.putExtra("CMD", "HOSTAPD");
         intent.putExtra("STATUS", "OPEN");

      } else if (readPacket[4] == 3) {
         intent.putExtra("CMD", "HOSTAPD");
         intent.putExtra("STATUS", "CONNECTED");

         try {
            requestSerialNo();
         } catch (IOException ex) {
            ex.printStackTrace();
         }

      } else if (readPacket[4] == 4) {
         intent.putExtra("CMD", "HOSTAPD");
         intent.putExtra("STATUS", "UNCONNECTED");
         HotspotController controller = (HotspotController) this.owner;
         if (controller != null) {
            AppCore appCore = (AppCore) controller.service;
            if (appCore != null) {
               appCore.handleAppState(false);
            }
         }

      } else if (readPacket[4] == 5 && readPacket.length >= 15) {
         // the serial number follows the command byte as 10 ASCII characters
         byte[] snBytes = new byte[10];
         // The branch's length check guarantees that bytes 5 through 14 exist (4 header + 1
         // command + 10 serial = 15). A shorter command-5 packet falls to the UNKNOW branch. new
         // String decodes with the platform default charset.
         System.arraycopy(readPacket, 5, snBytes, 0, 10);
         String sn = new String(snBytes);
         Log.d("HostapdService", "=============>sn:" + sn);
         // When the reported serial is ten '0' characters and the local one is not, the local
         // serial is sent to start binding, as the log says.
         if ("0000000000".equals(sn) && !((String) this.serialNo).equals("0000000000")) {
            Log.d("HostapdService", "开始绑定序列号:" + (String) this.serialNo);

            try {
               sendSerialNo((String) this.serialNo);
            } catch (IOException ex) {
               ex.printStackTrace();
            }

         } else if (((String) this.serialNo).equals(sn)) {
            // A reported serial equal to the local one completes the binding.
            Log.d("HostapdService", "绑定序列号成功!!!:" + (String) this.serialNo);
            this.serialNo = (String) this.serialNo;
            HotspotController controller = (HotspotController) this.owner;
            if (controller != null) {
               Log.d("SocketService", "绑定成功！！！...");
               // Releases the thread blocked in openHotspot's await.
               WaitHolder.waiter.wake();
               ChannelWorker worker = (ChannelWorker) controller.registered;
               if (worker != null) {
                  // The hotspot serial is read again and acted on only when it is non-empty and
                  // not all zeros; it then overwrites the singleton client's serial.
                  String boundSerial = ApInfoReader.readHotspotSerial();
                  Log.d(worker.className, "onBindResult:" + boundSerial);
                  if (!TextUtils.isEmpty(boundSerial) && !"0000000000".equals(boundSerial)) {
                     ((HostapdClient) HotspotController.getInstance().client).serialNo = boundSerial;
                     HostapdClient client = (HostapdClient) HotspotController.getInstance().client;
                     Socket clientSocket = (Socket) client.socket;
                     // Reconnects in the background when the singleton socket is missing or not
                     // connected; this handler does not wait for that.
                     if (clientSocket == null || !clientSocket.isConnected()) {
                        new Thread(new BackgroundTask(client, 0)).start();
                     }

                     ApInfo response = ((AppState) worker.target).productInfo.getUserProfile().getBocshResponse();
                     // A missing stored response is replaced by a new ApInfo, so the field checks
                     // below never dereference null.
                     if (response == null) {
                        response = new ApInfo();
                     }

                     BroadcastInstallHandler caller = (BroadcastInstallHandler) worker.owner;
                     // The app is activated only when the stored ssid equals the bound serial and
                     // a password is stored; otherwise the install handler is asked to broadcast
                     // again after 1500 ms.
                     if (!TextUtils.isEmpty(response.ssid) && response.ssid.equals(boundSerial) && !TextUtils.isEmpty(response.password)) {
                        AppCore appCore = (AppCore) caller.listener;
                        if (appCore != null) {
                           appCore.handleAppState(true);
                        }
                     } else {
                        caller.scheduleBroadcast(1500L);
                     }
                  }
               }
            }

         } else {
            try {
               // Any other mismatch resends the local serial, so the next command-5 reply goes
               // through these checks again.
               Log.d("HostapdService", "序列号不一致，重新绑定-----sn=" + sn + ",serialNo=" + (String) this.serialNo);
               sendSerialNo((String) this.serialNo);
            } catch (IOException ex) {
               ex.printStackTrace();
            }
         }
      } else {
         intent.putExtra("CMD", "UNKNOW");
      }

      AppContextProvider.getContext().sendBroadcast(intent);
   }

   /**
    * A socket that was created but never connected, and one that is already closed, both count as
    * disconnected.
    */
   public boolean isConnected() {
      return this.socket != null && ((Socket)this.socket).isConnected() && !((Socket)this.socket).isClosed();
   }

   /**
    * Synchronized on this client so two readers cannot interleave bytes of different frames.
    * Returns header plus body. Returns null when disconnected, when the stream ends before any
    * header byte, or when the header is bad. An end of stream in mid-frame throws EOFException.
    */
   public byte[] readPacket() throws IOException {
      synchronized (this) {
         byte[] packet = null;
         if (this.isConnected()) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            InputStream inputStream = ((Socket) this.socket).getInputStream();
            // header: 5A 5A 00 len
            byte[] header = new byte[4];
            int length = 0;
            // A first read of -1 means the stream ended before any byte. Shorter reads loop until
            // all four header bytes have arrived.
            int index = inputStream.read(header);
            while (index != -1 && index < 4) {
               int count = inputStream.read(header, index, 4 - index);
               if (count < 0) {
                  throw new EOFException();
               }

               index += count;
            }
            if (index != -1) {
               Log.d("HostapdService", "==HostapdService receive:");
               if (header[0] == 90 && header[1] == 90 && header[2] == 0) {
                  byte[] lengthBytes = new byte[]{header[3]};
                  int value = 0;

                  // Decodes the single length byte as unsigned: with one byte the shift is 0, so
                  // 0xFF gives 255 and not -1.
                  for (index = 0; index < 1; ++index) {
                     int shift = (1 - index - 1) * 8;
                     value += (lengthBytes[index] & 255) << shift;
                  }

                  length = value;
               } else {
                  Log.d("HostapdService", "==vdi receive:Error - protocol(5A 5A 00 len cmd CS) validate error.");
                  // A bad header also wakes the waiter, so openHotspot stops blocking even though
                  // no binding happened. Leaving length at 0 then returns null.
                  HotspotController controller = (HotspotController) this.owner;
                  if (controller != null) {
                     Log.d("SocketService", "绑定错误!!!");
                     WaitHolder.waiter.wake();
                  }

                  length = 0;
               }
            }

            if (length != 0) {
               stream.write(header);
               // payload plus the trailing checksum byte
               byte[] body = new byte[length + 1];
               index = 0;

               // read may return fewer bytes than asked, so index tracks progress until all length
               // + 1 bytes are in. For length 11 the body is 12 bytes and the packet 16.
               do {
                  if (index == length + 1) {
                     stream.write(body);
                     packet = stream.toByteArray();
                     stream.close();
                     StringBuilder builder = new StringBuilder().append("==HostapdService receive:");
                     int size = packet.length;
                     Log.d("HostapdService", builder.append("").toString());
                     break;
                  }

                  int count = inputStream.read(body, index, length + 1 - index);
                  if (count < 0) {
                     stream.close();
                     throw new EOFException();
                  }

                  index += count;
               } while (true);
            }
         } else {
            Log.d("HostapdService", "==HostapdService send:Client is null!!");
            packet = null;
         }

         return packet;
      }
   }

   /**
    * Returns false without writing when disconnected or when serial is null or empty.
    */
   public boolean sendSerialNo(String serial) throws IOException {
      if (!this.isConnected()) {
         Log.e("HostapdService", "连接断开,无法发送序列号");
         return false;
      } else if (serial != null && !serial.isEmpty()) {
         byte[] serialBytes = serial.getBytes();
         // The length byte counts the command byte and the payload but not the checksum, matching
         // readPacket, which reads length + 1 bytes after the header. This frame's command byte is
         // 0.
         byte[] header = new byte[]{90, 90, 0, (byte) (serialBytes.length + 1), 0};
         byte[] frame = new byte[serialBytes.length + 6];
         System.arraycopy(header, 0, frame, 0, 5);
         System.arraycopy(serialBytes, 0, frame, 5, serialBytes.length);
         int sum = 0;

         // checksum covers the length and command bytes and the payload
         int index;
         for (index = 3; index < 5; ++index) {
            sum += header[index] & 255;
         }

         byte[] payload = serialBytes;
         int payloadLength = serialBytes.length;

         for (index = 0; index < payloadLength; ++index) {
            sum += payload[index] & 255;
         }

         // Subtraction binds tighter than &, so this is (255 - sum) & 255. For serial "A": length
         // 2, command 0 and payload 65 give a sum of 67 and a checksum of 188.
         frame[5 + serialBytes.length] = (byte) (255 - sum & 255);
         Log.d("HostapdService", "==HostapdService send:");
         OutputStream outputStream = ((Socket) this.socket).getOutputStream();
         outputStream.write(frame);
         outputStream.flush();
         return true;
      } else {
         return false;
      }
   }

   @Override
   public String toString() {
      // Type 2 prints the four fields in hex as byte arrays; any other type, including the type 0
      // client that HotspotController builds, uses Object's form.
      switch (this.type) {
         case 2:
            {
               String header = String.format("HandshakeCmd(0x%04X) {", Byte.valueOf((byte) 14));
               Locale locale = Locale.US;
               String originData = "\n\toriginData=" + HexUtils.toHex((byte[]) this.socket);
               String originEncryptData = "\n\toriginEncryptData=" + HexUtils.toHex((byte[]) this.address);
               String targetData = "\n\ttargetData=" + HexUtils.toHex((byte[]) this.owner);
               String targetEncryptData = "\n\ttargetEncryptData=" + HexUtils.toHex((byte[]) this.serialNo);
               return header + originData + originEncryptData + targetData + targetEncryptData + "\n}";
            }
         default:
            return super.toString();
      }
   }
}
