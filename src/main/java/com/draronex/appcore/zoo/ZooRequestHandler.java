/*
 * Parses cloud lookup requests from the packet and hands them to a ZooCloudTask on the executor.
 * handleRequest reads a mode and the mode's fields, builds the task and submits it, then returns
 * without replying. The task later calls the static sendResponse with this handler and completes
 * the channel. The handler's message.cloudServiceState is created here and written by the task.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.draronex.diagnostic.framework.ByteReader;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public final class ZooRequestHandler extends PinContext {

    /**
     * 向服务端反馈数据
     */
    public static void sendResponse(final ZooRequestHandler zooRequestHandler, int errNo, String result) {
        // Static so ZooCloudTask can reply through a given handler from the executor thread. The
        // layout is the same 2-byte big-endian code, then the text and a 0 byte written twice.
        final byte[] response;
        {
            if (TextUtils.isEmpty(result)) result = "";
            byte[] buf;
            try {
                buf = result.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                buf = null;
            }

            // Size is 2 + (len + 1) * 2. Example: "ok" needs 8 bytes; empty text needs 4.
            response = new byte[2 + ((buf == null ? 0 : buf.length) + 1) * 2];
            response[0] = (byte) ((errNo & 0xFF00) >> 8);
            response[1] = (byte) (errNo & 0x00FF);

            if (buf == null) {
                response[2] = 0;
                response[3] = 0;
            } else {
                System.arraycopy(buf, 0, response, 2, buf.length);
                response[2 + buf.length] = 0;

                System.arraycopy(buf, 0, response, 2 + buf.length + 1, buf.length);
                response[2 + buf.length * 2 + 1] = 0;
            }
        }

        zooRequestHandler.channel.setResponse(response);
    }

    /*
        mode == 1：VIN字符串；CodeType字符串
        mode == 2：VIN字符串；SysTem字符串；键值对个数，随后为各键值对字符串
        其他：brand字符串；ecu(uint32)；dtcValue(uint32)；lang字符串
     */
    @Override
    public final void handleRequest(final ByteReader reader) {
        // Created once and kept, so the task can set serviceName on it.
        if (message.cloudServiceState == null) {
            message.cloudServiceState = new ZooMessage.CloudServiceState();
        }
        ZooCloudTask request = new ZooCloudTask(this);
        {
            int mode = reader.readUnsignedShort();
            request.mode = mode;
            if (mode == 1) {
                String vin = reader.readString("UTF-8");
                String codeType = reader.readString("UTF-8");
                request.vin = vin;
                request.codeType = codeType;
            } else if (mode == 2) {
                String vin = reader.readString("UTF-8");
                String system = reader.readString("UTF-8");
                request.vin = vin;
                request.system = system;
                int dataCount = reader.readUnsignedShort();
                // Pairs are joined as JSON string members. Example: two pairs (a,1) and (b,2) give
                // {"a":"1","b":"2"}; no pairs give {}.
                String jsonStr = "{";
                for (int i = 0; i < dataCount; i++) {
                    jsonStr += String.format(Locale.ENGLISH, "\"%s\":\"%s\",", reader.readString("UTF-8"), reader.readString("UTF-8"));
                }
                // Only a trailing comma needs removing; with zero pairs the text is just "{" and
                // is left alone.
                if (jsonStr.length() > 1) {
                    jsonStr = jsonStr.substring(0, jsonStr.length() - 1);
                }
                jsonStr += "}";
                request.codeType = jsonStr;
            } else {
                // Every mode other than 1 and 2 reads the DTC layout, though the task's doRequest
                // only queries the server for mode 3.
                String errorCode = reader.readString("UTF-8");
                long startByte = reader.readUInt32();
                long endByte = reader.readUInt32();
                String readCode = reader.readString("UTF-8");
                Record dtcInfo = new Record();
                dtcInfo.text = errorCode;
                dtcInfo.startTime = startByte;
                dtcInfo.endTime = endByte;
                dtcInfo.label = readCode;
                request.dtcInfo = dtcInfo;
            }
        }

        // No response is set here; the submitted task sets it and completes the channel.
        executor.submit(request);
    }


}
