/*
 * Holds one of several response shapes, chosen by type. Type 2 is built by parse from 3-byte
 * records and keeps a list of ImageEntry values. Type 3 expects a byte-array payload, which
 * toString prints as hex and toBytes frames with a count. Type 0 wraps the plugin so that the send
 * methods can post Bluetooth firmware version and upgrade events to the page. Each method casts
 * payload to the type it needs, so it must be called on an instance of the matching shape.
 */
package com.peldatix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.bytes.HexUtils;
import app.image.ImageEntry;

public final class Sha256Response {
   public final int type;
   public Object payload;
   public int number;

   public static Sha256Response parse(byte[] bytes) {
      ArrayList<ImageEntry> entries = new ArrayList<>();
      // Null input or fewer than 3 bytes yields an empty list with number 0.
      if(bytes != null && bytes.length >= 3) {
         ByteBuffer buffer = ByteBuffer.wrap(bytes);
         buffer.order(ByteOrder.LITTLE_ENDIAN);
         // Trailing bytes after the last full record are ignored; for example, 7 bytes give 2
         // records.
         int count = buffer.remaining() / 3;

         // each 3-byte record: a little-endian 16-bit value followed by one byte
         for(int i = 0; i < count; ++i) {
            int offset = i * 3;
            // The low byte comes first: bytes 0x34, 0x12, 0x07 give value 0x1234 and trailing byte
            // 0x07. Masking with 255 stops sign extension for bytes above 0x7F.
            int value = (short)(buffer.get(offset + 1) & 255) << 8 | (short)(buffer.get(offset) & 255);
            byte last = buffer.get(offset + 2);
            entries.add(new ImageEntry(value, new byte[]{last}));
         }

         return new Sha256Response(entries, count);
      } else {
         return new Sha256Response(entries, 0);
      }
   }

   public Sha256Response(DiagnosticApplicationPlugin plugin) {
      this.type = 0;
      this.payload = plugin;
   }

   public Sha256Response(int type) {
      this.type = type;
   }

   public Sha256Response(ArrayList<ImageEntry> entries, int number) {
      this.type = 2;
      this.number = number;
      this.payload = entries;
   }

   /**
    * Prefixes the payload bytes with number as a 16-bit little-endian count. Number 258 gives 0x02
    * then 0x01, and bits above 16 are dropped. Payload must hold a byte array, or the cast fails.
    */
   public byte[] toBytes() {
      byte[] data = (byte[])this.payload;
      int length = data.length;
      byte[] bytes = new byte[length + 2];
      int number = this.number;
      bytes[0] = (byte)(number & 255);
      bytes[1] = (byte)(number >> 8);
      if(length > 0) {
         System.arraycopy(data, 0, bytes, 2, length);
      }

      return bytes;
   }

   public void sendVersionInfo(String bluetoothVersion, String binFileVersion, boolean needUpgrade) {
      HashMap map = new HashMap();
      map.put("bluetoothVersion", bluetoothVersion);
      map.put("binFileVersion", binFileVersion);
      map.put("needUpgrade", needUpgrade ? 1 : 0);
      JavascriptEvent event = new JavascriptEvent();
      event.setData(map);
      event.setFrom("upgradeVciBluetoothFirmware");
      event.setCode("EVENT_BLUETOOTH_FIRMWARE_VERSION");
      String json = event.toString();
      ((DiagnosticApplicationPlugin)this.payload).retResult(json, true);
   }

   public void sendUpgradeStatus(int status) {
      HashMap map = new HashMap();
      map.put("status", status);
      // Percent is 0 only for status 2 and -1 otherwise; errorCode is always -1 in this event.
      map.put("percent", status == 2 ? 0 : -1);
      map.put("errorCode", -1);
      JavascriptEvent event = new JavascriptEvent();
      event.setData(map);
      event.setFrom("upgradeVciBluetoothFirmware");
      event.setCode("EVENT_BLUETOOTH_FIRMWARE_UPGRADE");
      String json = event.toString();
      ((DiagnosticApplicationPlugin)this.payload).retResult(json, true);
   }

   public void sendUpgradeError(int errorCode) {
      HashMap map = new HashMap();
      // Errors are always reported with status 1 and percent -1, alongside the given code.
      map.put("status", 1);
      map.put("percent", -1);
      map.put("errorCode", errorCode);
      JavascriptEvent event = new JavascriptEvent();
      event.setData(map);
      event.setFrom("upgradeVciBluetoothFirmware");
      event.setCode("EVENT_BLUETOOTH_FIRMWARE_UPGRADE");
      ((DiagnosticApplicationPlugin)this.payload).retResult(event.toString(), true);
   }

   @Override
   public String toString() {
      // Types other than 2 and 3 fall back to Object's default string.
      switch(this.type) {
      case 2: {
         StringBuilder builder = new StringBuilder("CheckSha256Rsp {");
         Locale locale = Locale.US;
         builder.append("\tnumber=" + this.number);
         ArrayList entries = (ArrayList)this.payload;
         if(!entries.isEmpty()) {
            for(ImageEntry entry : (ArrayList<ImageEntry>)entries) {
               builder.append("\n\t");
               builder.append(entry.toString());
            }
         }

         return builder.append("\n}").toString();
      }
      case 3: {
         StringBuilder builder = new StringBuilder();
         Locale locale = Locale.US;
         builder.append("\n\tnumber=" + this.number);
         byte[] data = (byte[])this.payload;
         if(data != null) {
            builder.append("\n\tsha256=(" + data.length + ")" + HexUtils.toHex(data));
         }

         return builder.toString();
      }
      default:
         return super.toString();
      }
   }
}
