package com.draronex.appcore.zoo;

import app.comm.channel.FilePacket;

/**
 * The link a zoo handler answers through: the engine's request packet (which carries the reply),
 * the engine, and the web UI.
 */
public interface IConnection {

    /** The request packet; the reply is written into it. */
    FilePacket getPacket();

    /** Clears the packet's header and body for a new reply. */
    void reset();

    /** Sets the reply body (2-byte code, then the text twice, NUL-terminated). */
    void setResponse(byte[] response);

    /** Sends a packet to the engine. */
    void sendPacket(FilePacket packet);

    /** Sends the reply packet of the connection to the engine: the request is done. */
    void complete(IConnection connection);

    /** Answers the engine with a status key only (e.g. 65530 OK, 65532 cancel). */
    void notifyStatus(int status);

    /** Sends a JSON message to the web UI. */
    void sendJson(String json);

    /** Same as sendJson. */
    void postMessage(String json);
}
