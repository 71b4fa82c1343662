package wifi;

import java.io.Serializable;

/**
 * Serializable snapshot of one Wi-Fi connection. Every field has a setter, but only rssi can be
 * read back through this class.
 */
public final class WifiInfo2 implements Serializable {
    private boolean connected;
    private String ip;
    private String ssid;
    private String bssid;
    private int rssi;
    private int signalLevel;
    private int linkSpeed;
    private String mac;
    private int networkId;
    private boolean security;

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
