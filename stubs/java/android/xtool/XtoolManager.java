/*
 * Stand-in for the vendor system service android.xtool.XtoolManager ("draronex_service"), which
 * exists only on the vendor's own devices and is served by no package registry. It is not the
 * vendor's code: it holds only the two calls the engine-control processor makes (set the Ethernet
 * IP and the DoIP address range). Here it records the last values and changes nothing on the host.
 */
package android.xtool;

public class XtoolManager {
    public String ip;
    public String gateway;
    public String netMask;
    public String dns1;
    public String dns2;
    public String doipStart;
    public String doipEnd;

    public void setIPaddress(String ip, String gateway, String netMask, String dns1, String dns2) {
        this.ip = ip;
        this.gateway = gateway;
        this.netMask = netMask;
        this.dns1 = dns1;
        this.dns2 = dns2;
    }

    public void setDoIPaddress(String ip, String gateway, String ipStart, String ipEnd) {
        this.ip = ip;
        this.gateway = gateway;
        this.doipStart = ipStart;
        this.doipEnd = ipEnd;
    }
}
