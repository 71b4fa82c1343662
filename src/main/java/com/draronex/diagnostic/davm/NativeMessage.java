/*
 * Pooled message passed to diagnostic runners. It holds a version, a type byte, a code byte read
 * in the context of its type, a short size and a byte body. Instances come from a shared
 * NativeMessagePool through newInstance, which resets the header fields. They go back through
 * recycle, which clears them and hands the object to its recycler handle when one is set. Callers
 * set the size themselves, since nothing here ties it to the body length; buildExitMessage shows
 * the usual pattern.
 */
package com.draronex.diagnostic.davm;

import diagnostic.service.NativeMessagePool;
import diagnostic.service.Recyclable;

import com.alibaba.fastjson.annotation.JSONField;

import io.netty.util.Recycler;

public class NativeMessage implements Recyclable {

    public static final short VERSION_1_0 = 0x0100;

    public static final byte MESSAGE_TYPE_UNKNOWN = 0;
    public static final byte MESSAGE_TYPE_SYSTEM = 1;
    public static final byte MESSAGE_TYPE_DEVELOPMENT = 2;
    public static final byte MESSAGE_TYPE_XUI = 5;
    public static final byte MESSAGE_TYPE_XUI_EXIT = 6;
    public static final byte MESSAGE_TYPE_XUI_VEHICLE_VOLTAGE_CHANGED = 7;
    public static final byte MESSAGE_TYPE_XUI_OPEN_CAMERA = 8;

    public static final byte MESSAGE_TYPE_RPC = 101;
    public static final byte MESSAGE_TYPE_RPC_RESPONSE = 102;


    public static final byte MESSAGE_TYPE_LEGACY_BASE = 120;
    public static final byte MESSAGE_TYPE_LEGACY_CANDATA_RUN_FINISH = 4;
    public static final byte MESSAGE_TYPE_LEGACY_USER = 121;

    public static final byte MESSAGE_TYPE_USER_BASE = 100;

    public static final byte SYSTEM_MESSAGE_CODE_EXIT = 1;
    public static final byte SYSTEM_MESSAGE_CODE_UI_EVENT = 2;
    public static final byte SYSTEM_MESSAGE_CODE_COMMAND = 3;

    public static final byte DEVELOPMENT_MESSAGE_CODE_VERBOSE = 1;
    public static final byte DEVELOPMENT_MESSAGE_CODE_INFO = 2;
    public static final byte DEVELOPMENT_MESSAGE_CODE_DEBUG = 3;
    public static final byte DEVELOPMENT_MESSAGE_CODE_WARN = 4;
    public static final byte DEVELOPMENT_MESSAGE_CODE_ERROR = 5;

    /**
     * Codes repeat across groups; for example, both LEGACY_MESSAGE_CODE_XUI and
     * LEGACY_MESSAGE_CODE_USER_DIAGNOSTIC_PATH are 1. A code therefore means something only
     * together with its type.
     */
    public static final byte LEGACY_MESSAGE_CODE_XUI = 1;

    public static final byte LEGACY_MESSAGE_CODE_DEFAULT = 0;
    public static final byte LEGACY_MESSAGE_CODE_USER_DIAGNOSTIC_PATH = 1;
    public static final byte LEGACY_MESSAGE_CODE_USER_VIN_SCAN_BEGIN = 2;
    public static final byte LEGACY_MESSAGE_CODE_USER_VIN_SCAN_END = 3;
    public static final byte LEGACY_MESSAGE_CODE_USER_VIN_DETAIL = 4;
    public static final byte LEGACY_MESSAGE_CODE_USER_SELF_TEST_STATE = 5;
    /**
     * Equal to LEGACY_MESSAGE_CODE_USER_VIN_SCAN_END (3), so a receiver cannot tell the two apart
     * by code alone.
     */
    public static final byte LEGACY_MESSAGE_CODE_USER_SELF_TEST_STATE_END = 3;
    public static final byte LEGACY_MESSAGE_CODE_USER_SELF_TEST_STATE_NEW = 6;

    public static final byte LEGACY_MESSAGE_CODE_FIRMWARE_PROGRESS = 1;
    public static final byte LEGACY_MESSAGE_CODE_ZOO_PROGRESS = 2;
    public static final byte LEGACY_MESSAGE_CODE_UPDATE = 10;

    public static final byte UNKNOWN_MESSAGE_CODE_UNKNOWN = 0;
    public static final byte RPC_MESSAGE_CODE_HTTP = 0;
    public static final byte RPC_MESSAGE_CODE_VCI = 1;
    public static final byte RPC_MESSAGE_CODE_CLOUD = 2;

    /**
     * One pool serves all messages; the handle is kept out of JSON, so serializing a message
     * writes only its data fields.
     */
    private static final Recycler<NativeMessage> RECYCLER = new NativeMessagePool();
    @JSONField(deserialize = false, serialize = false)
    public Recycler.Handle<NativeMessage> recyclerHandle;

    /**
     * The body is a single byte holding exitCode truncated to a byte, so 255 becomes -1 and 256
     * becomes 0; the size is set to 1 to match.
     */
    public static final NativeMessage buildExitMessage(int exitCode) {
        final NativeMessage m = newInstance();
        m.setVersion(VERSION_1_0);
        m.setType(MESSAGE_TYPE_SYSTEM);
        m.setCode(SYSTEM_MESSAGE_CODE_EXIT);
        m.setSize((short) 1);
        m.setBody(new byte[]{(byte) exitCode});
        return m;
    }

    /**
     * Resets version, type, code and body but not size. A pooled object therefore has size 0 only
     * if it came back through recycle, which zeroes the size.
     */
    public static NativeMessage newInstance() {
        final NativeMessage out = RECYCLER.get();
        out.version = VERSION_1_0;
        out.type = MESSAGE_TYPE_UNKNOWN;
        out.code = UNKNOWN_MESSAGE_CODE_UNKNOWN;
        out.body = null;
        return out;
    }

    private byte[] body;
    private byte code;
    private short size;
    private byte type;
    private short version;

    public byte[] getBody() {
        return body;
    }

    public byte getCode() {
        return code;
    }

    public short getSize() {
        return size;
    }

    public byte getType() {
        return type;
    }

    public short getVersion() {
        return version;
    }

    /**
     * Clears type, code, size and body but leaves version. After this the object belongs to the
     * pool and the caller must not touch it; without a handle it is only cleared.
     */
    @Override
    public void recycle() {
        type = MESSAGE_TYPE_UNKNOWN;
        code = UNKNOWN_MESSAGE_CODE_UNKNOWN;
        size = 0;
        body = null;

        if (recyclerHandle != null) {
            recyclerHandle.recycle(this);
        }
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    public void setSize(short size) {
        this.size = size;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setVersion(short version) {
        this.version = version;
    }

}
