package core;

import app.packet.Response2;

/**
 * Receives what a running DFU task reports: process states, progress responses and errors.
 */
public abstract class DfuCallback {
    public void onStatus(int status) {
    }

    public void onResponse(Response2 rsp) {
    }

    public void onError(int errorCode) {
    }
}
