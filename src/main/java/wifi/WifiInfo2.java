/*
 * Each setter only stores the value it is given, with no checks or derivations, so nothing here
 * computes signalLevel from rssi or ties one field to another.
 */
package wifi;

import java.io.Serializable;

/**
 * Serializable snapshot of one Wi-Fi connection: one entry of the WIFI_SCAN_RESULT event. The
 * fields are public so that the event's JSON carries them.
 */
public final class WifiInfo2 implements Serializable {
    public boolean connected;
    public String ip;
    public String ssid;
    public String bssid;
    /**
     * getRssi is the only getter; other fields are read directly.
     */
    public int rssi;
    public int signalLevel;
    public int linkSpeed;
    public String mac;
    public int networkId;
    public boolean security;

    public final int getRssi() {
        return rssi;
    }

    public final void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public final void setConnected(boolean connected) {
        this.connected = connected;
    }

    public final void setIp(String ip) {
        this.ip = ip;
    }

    public final void setLinkSpeed(int linkSpeed) {
        this.linkSpeed = linkSpeed;
    }

    public final void setMac(String mac) {
        this.mac = mac;
    }

    public final void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public final void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public final void setSecurity(boolean security) {
        this.security = security;
    }

    public final void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }

    public final void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
