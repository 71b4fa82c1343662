/*
 * STAND-IN (test code, never shipped): a stand-in for the VCI device (the vehicle communication interface), which
 * this machine lacks. It is not the device's code: it is written from the app's side of the link and answers the
 * bytes that side sends. It listens on 127.0.0.1 on a free port; every answer is computed from its own state (the
 * fields below, which a test sets and reads) and the request, nothing is replayed.
 *
 * How the app reaches it: the tty channel (app/comm/channel/VciChannel, built by LegacyVciDetector.createTtyChannel
 * from ModelProfile.customSerialPort) calls MyExport.initConnect(1, "<port path>|NONE"); the native stand-in
 * (stubs/native/libdraronex_r27d.c) sends a path written as "host:port" through SocketComm -> TcpChannel. So a test
 * sets the custom serial port to address() ("127.0.0.1:<port>"). MyExport.initConnect(2, address()) (WifiComm) and
 * initConnect(4/6, address()) (SocketComm, e.g. LegacyVciChannel.name) reach it too.
 *
 * 1. Lines (the native stand-in's protocol; ASCII, one command line ending in '\n', '\r' dropped; one answer line):
 *      SERIAL                    -> serial                 (initBox: VciSN)
 *      TYPE                      -> type, decimal          (initBox: VciType; shareGetVciType)
 *      MODEL                     -> model                  (initBox: VciModel)
 *      BOOT                      -> bootVersion, decimal   (initBox: BootVersion)
 *      VERSION                   -> version, decimal 0..65535 (shareGetVciVersion)
 *      VOLTAGE                   -> voltage, decimal 0..65535 (shareReadVehicleVoltage)
 *      PINS                      -> pins, decimals separated by spaces (shareReadPinVoltage)
 *      VIN                       -> vin                    (libjnivin's scan)
 *      SELFTEST <line>           -> FAIL when failedLines holds the line, else PASS (libjniselftest's items)
 *      FIRMWARE <type> <size>    followed by <size> raw bytes (shareForceDownloadVci) -> OK; the bytes are kept as
 *                                firmware/firmwareType, and version becomes the image's little-endian version word
 *                                (at 4098, or 12290 for a VCIA/VCIB model: where PackageLoader.readVersion reads it)
 *                                when the image holds it
 *      any other single WORD     -> values.get(WORD) (the ${WORD} of an engine package)
 *    A value the stand-in lacks (null/empty), a malformed line or anything else -> ERR.
 *
 * 2. Frames (the DFU link of bluetooth/dfu/BluetoothDfuAdapter over spp/SppConnection; a frame starts with 0x87,
 *    which no command line does): 0x87, type (1 ack, 2 command), seq, length LE16 (opcode + payload), opcode LE16,
 *    payload, XOR of the bytes from type to the payload's end (spp/SppPacket). A frame with a bad check byte is
 *    dropped; an ack from the app is ignored. Each command is acknowledged (type 1, its seq and opcode, no payload:
 *    what SppConnection waits for with ackEnabled) and then answered by a command with the same opcode, except 0x060C:
 *      0x060C (1548) protocol request      -> 0x060A (1546): protocolType LE16, specVersion (BackgroundTask(8))
 *      0x0610 device info                  -> 0x0610: otaVersion LE32, battery, secondBattery (BaseProtocolAdapter)
 *      0x0601 start: image id LE16, size LE32, version LE32      -> 0x0601: status
 *      0x0602 data: offset LE32 + bytes (within the announced size) -> 0x0602: status
 *      0x0603 validate: CRC-32 LE32 of the image                 -> 0x0603: status, CRC-32 LE32 of what was received
 *      0x0604 activate (variant)           -> 0x0604: status; on success the image is installed: dfuImage,
 *                                             dfuImageId, and otaVersion = the version of the start packet
 *      any other opcode                    -> the same opcode: status 0xFF
 *    (channel/ChannelDfuTask sends start, data..., validate, activate; all numbers little-endian.)
 *    Status: 0 done, 1 payload too short, 2 no image started or data out of its range, 3 image incomplete or CRC-32
 *    mismatch, 4 activate before a good validate, 0xFF unknown opcode.
 *
 * serve(in, out) speaks the same protocol over any stream pair (e.g. a shadowed Bluetooth socket's streams).
 */
package stubs.vci;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

/**
 * The VCI stand-in. A test creates it, sets the state it wants the device to report, calls start(), points the app
 * at address() and calls stop() at the end.
 */
public final class VciStandIn {

    public static final int SYNC = 0x87;
    public static final int TYPE_ACK = 1;
    public static final int TYPE_COMMAND = 2;
    public static final int OP_PROTOCOL = 0x060A;
    public static final int OP_GET_PROTOCOL = 0x060C;
    public static final int OP_START = 0x0601;
    public static final int OP_DATA = 0x0602;
    public static final int OP_VALIDATE = 0x0603;
    public static final int OP_ACTIVATE = 0x0604;
    public static final int OP_DEVICE_INFO = 0x0610;

    // ---- what the device reports (a test sets these)
    public volatile String serial = "9860000001";
    public volatile int type = 162;
    public volatile String model = "A200";
    public volatile int bootVersion = 1;
    public volatile int version = 0x0100;
    public volatile int voltage = 1250;
    public volatile int[] pins = {0, 0, 0, 1250, 1250, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1250};
    public volatile String vin;
    /** Answers to other single-word commands (the ${WORD} of a package). */
    public final Map<String, String> values = new ConcurrentHashMap<>();
    /** The lines (self-test item names, e.g. "CAN_BUS") whose self-test fails. */
    public final Set<String> failedLines = ConcurrentHashMap.newKeySet();
    public volatile int protocolType = 17;
    public volatile int specVersion = 1;
    public volatile long otaVersion = 0x01000000L;
    public volatile int battery = 100;
    public volatile int secondBattery;

    // ---- what the device received (a test reads these)
    /** Every request: a command line as sent, or "FRAME 0x%04X" for a framed command. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile int firmwareType = -1;
    public volatile byte[] firmware;
    public volatile int dfuImageId = -1;
    public volatile byte[] dfuImage;

    // ---- the DFU image being received
    private byte[] image;
    private int imageId;
    private long imageVersion;
    private int imageReceived;
    private boolean imageValid;
    private int sendSeq;

    private ServerSocket server;
    private Thread acceptThread;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public synchronized VciStandIn start() throws IOException {
        if (server != null) {
            return this;
        }
        ServerSocket s = new ServerSocket();
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        server = s;
        acceptThread = new Thread(() -> acceptLoop(s), "vci-stand-in");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return this;
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
        clients.clear();
        try {
            acceptThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = null;
        acceptThread = null;
    }

    public synchronized int port() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return server.getLocalPort();
    }

    /** "127.0.0.1:<port>": the path the app's TCP transports (SocketComm, WifiComm) take. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    private void acceptLoop(ServerSocket s) {
        while (!s.isClosed()) {
            Socket client;
            try {
                client = s.accept();
            } catch (IOException e) {
                return;
            }
            clients.add(client);
            Thread t = new Thread(() -> {
                try {
                    client.setTcpNoDelay(true);
                    serve(client.getInputStream(), client.getOutputStream());
                } catch (IOException ignored) {
                } finally {
                    clients.remove(client);
                    try {
                        client.close();
                    } catch (IOException ignored) {
                    }
                }
            }, "vci-stand-in-client");
            t.setDaemon(true);
            t.start();
        }
    }

    /** Answers the requests read from in on out until in ends. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == SYNC && line.size() == 0) {
                readFrame(in, out);
            } else if (b == '\n') {
                String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
                line.reset();
                if (!text.isEmpty()) {
                    answerLine(text, in, out);
                }
            } else if (b != '\r') {
                line.write(b);
            }
        }
    }

    // ------------------------------------------------------------------ lines

    private void answerLine(String text, InputStream in, OutputStream out) throws IOException {
        requests.add(text);
        String[] words = text.trim().split("\\s+");
        String answer;
        if (words[0].equals("FIRMWARE")) {
            answer = receiveFirmware(words, in);
        } else if (words[0].equals("SELFTEST") && words.length == 2) {
            answer = failedLines.contains(words[1]) ? "FAIL" : "PASS";
        } else if (words.length != 1) {
            answer = null;
        } else {
            answer = valueOf(words[0]);
        }
        send(out, ((answer == null || answer.isEmpty()) ? "ERR" : answer).concat("\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    private String valueOf(String word) {
        switch (word) {
            case "SERIAL":
                return serial;
            case "TYPE":
                return Integer.toString(type);
            case "MODEL":
                return model;
            case "BOOT":
                return Integer.toString(bootVersion);
            case "VERSION":
                return Integer.toString(version & 0xFFFF);
            case "VOLTAGE":
                return Integer.toString(voltage & 0xFFFF);
            case "PINS": {
                int[] p = pins;
                if (p == null) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                for (int v : p) {
                    sb.append(sb.length() == 0 ? "" : " ").append(v);
                }
                return sb.toString();
            }
            case "VIN":
                return vin;
            default:
                return values.get(word);
        }
    }

    /** "FIRMWARE <type> <size>" then <size> bytes: keeps the image and takes its version word. */
    private String receiveFirmware(String[] words, InputStream in) throws IOException {
        if (words.length != 3) {
            return null;
        }
        int fwType;
        int size;
        try {
            fwType = Integer.decode(words[1]);
            size = Integer.parseInt(words[2]);
        } catch (NumberFormatException e) {
            return null;
        }
        if (size < 0) {
            return null;
        }
        byte[] data = readFully(in, size);
        String m = model == null ? "" : model.toUpperCase();
        int at = m.startsWith("VCIA") || m.startsWith("VCIB") ? 12290 : 4098;
        synchronized (this) {
            firmwareType = fwType;
            firmware = data;
            if (data.length >= at + 2) {
                version = (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
            }
        }
        return "OK";
    }

    // ------------------------------------------------------------------ frames

    private void readFrame(InputStream in, OutputStream out) throws IOException {
        byte[] head = readFully(in, 4);
        int frameType = head[0] & 0xFF;
        int seq = head[1] & 0xFF;
        int length = (head[2] & 0xFF) | (head[3] & 0xFF) << 8;
        byte[] body = readFully(in, length + 1);
        byte check = 0;
        for (byte x : head) {
            check ^= x;
        }
        for (int i = 0; i < length; i++) {
            check ^= body[i];
        }
        if (length < 2 || check != body[length] || frameType != TYPE_COMMAND) {
            return;
        }
        int opCode = (body[0] & 0xFF) | (body[1] & 0xFF) << 8;
        byte[] payload = new byte[length - 2];
        System.arraycopy(body, 2, payload, 0, payload.length);
        requests.add(String.format("FRAME 0x%04X", opCode));
        send(out, frame(TYPE_ACK, seq, opCode, new byte[0]));
        byte[] reply;
        int replyOp = opCode;
        synchronized (this) {
            if (opCode == OP_GET_PROTOCOL) {
                replyOp = OP_PROTOCOL;
                reply = le(3).putShort((short) protocolType).put((byte) specVersion).array();
            } else {
                reply = answerDfu(opCode, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN));
            }
            send(out, frame(TYPE_COMMAND, sendSeq, replyOp, reply));
            sendSeq = (sendSeq + 1) & 0xFF;
        }
    }

    private byte[] answerDfu(int opCode, ByteBuffer p) {
        switch (opCode) {
            case OP_DEVICE_INFO:
                return le(6).putInt((int) otaVersion).put((byte) battery).put((byte) secondBattery).array();
            case OP_START:
                if (p.remaining() < 10) {
                    return status(1);
                }
                imageId = p.getShort() & 0xFFFF;
                int size = p.getInt();
                imageVersion = p.getInt() & 0xFFFFFFFFL;
                if (size < 0) {
                    image = null;
                    return status(2);
                }
                image = new byte[size];
                imageReceived = 0;
                imageValid = false;
                return status(0);
            case OP_DATA: {
                if (p.remaining() < 4) {
                    return status(1);
                }
                long offset = p.getInt() & 0xFFFFFFFFL;
                int n = p.remaining();
                if (image == null || offset + n > image.length) {
                    return status(2);
                }
                p.get(image, (int) offset, n);
                imageReceived = Math.max(imageReceived, (int) offset + n);
                imageValid = false;
                return status(0);
            }
            case OP_VALIDATE: {
                if (p.remaining() < 4) {
                    return status(1);
                }
                long expected = p.getInt() & 0xFFFFFFFFL;
                if (image == null) {
                    return status(2);
                }
                CRC32 crc = new CRC32();
                crc.update(image, 0, imageReceived);
                imageValid = imageReceived == image.length && crc.getValue() == expected;
                return le(5).put((byte) (imageValid ? 0 : 3)).putInt((int) crc.getValue()).array();
            }
            case OP_ACTIVATE:
                if (!imageValid) {
                    return status(4);
                }
                dfuImage = image;
                dfuImageId = imageId;
                otaVersion = imageVersion;
                image = null;
                imageValid = false;
                return status(0);
            default:
                return status(0xFF);
        }
    }

    private static byte[] status(int code) {
        return new byte[]{(byte) code};
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A frame as spp/SppPacket.toBytes lays it out. */
    private static byte[] frame(int frameType, int seq, int opCode, byte[] payload) {
        int length = payload.length + 2;
        byte[] f = new byte[6 + length];
        f[0] = (byte) SYNC;
        f[1] = (byte) frameType;
        f[2] = (byte) seq;
        f[3] = (byte) length;
        f[4] = (byte) (length >> 8);
        f[5] = (byte) opCode;
        f[6] = (byte) (opCode >> 8);
        System.arraycopy(payload, 0, f, 7, payload.length);
        byte check = 0;
        for (int i = 1; i < f.length - 1; i++) {
            check ^= f[i];
        }
        f[f.length - 1] = check;
        return f;
    }

    // ------------------------------------------------------------------ io

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        int got = 0;
        while (got < n) {
            int r = in.read(data, got, n - got);
            if (r < 0) {
                throw new EOFException();
            }
            got += r;
        }
        return data;
    }

    private static void send(OutputStream out, byte[] data) throws IOException {
        synchronized (out) {
            out.write(data);
            out.flush();
        }
    }
}
