package app.comm.channel;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.DataUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public final class DeviceConfigPacket implements Serializable  {

    private String diagnosisDir;

    private String linkDir;

    private int productMacroType;

    private String vin;

    private String vehicleInfo;

    private String linkMenu;

    private String scanPath;

    private String serialNo;

    public final String getDiagnosisDir() {
        return diagnosisDir;
    }

    public final String getLinkDir() {
        return linkDir;
    }

    public final String getSerialNo() {
        return serialNo;
    }

    private int runMode;

    private String culture;

    private long systemId;

    private String userDir;

    private int supportTopology;

    private String title;

    private String displayDir;

    private int unit;

    private boolean supportCommBox;

    public final byte[] toBytes() {
        byte[] appDir = new byte[0];
        try {
            appDir = (displayDir + '\u0000').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        int appDirLength = appDir.length;
        byte[] diagDir = new byte[0];
        try {
            diagDir = (diagnosisDir + '\u0000').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        appDirLength += diagDir.length;
        byte[] bCulture = new byte[0];
        try {
            bCulture = (culture + '\u0000').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        appDirLength += bCulture.length;
        byte[] bSubtitle = new byte[0];
        try {
            bSubtitle = (title + '\u0000').getBytes(DataUtils.getCharsetForLocale(culture));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        appDirLength += bSubtitle.length;
        byte[] bSystemID = new byte[0];
        try {
            bSystemID = ((TextUtils.isEmpty(serialNo) ? "" : serialNo) + '\u0000').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        appDirLength += bSystemID.length + 3;

        byte[] databaseName = new byte[0];
        try {
            databaseName = "_DATA.MDB".concat("\u0000").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        appDirLength += databaseName.length + 1;

        byte[] linkDir = new byte[0];
        try {
            linkDir = ((TextUtils.isEmpty(this.linkDir) ? "" : this.linkDir) + '\u0000').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        appDirLength += linkDir.length + 1;

        byte[] bVIN = new byte[0];
        try {
            bVIN = ((TextUtils.isEmpty(vin) ? "" : vin) + '\u0000').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        appDirLength += bVIN.length;

        byte[] vehicleName = new byte[0];
        try {
            vehicleName = ((TextUtils.isEmpty(vehicleInfo) ? "" : vehicleInfo) + '\u0000').getBytes(DataUtils.getCharsetForLocale(culture));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        appDirLength += vehicleName.length + 5;

        byte[] linkMenuData = new byte[0];
        try {
            linkMenuData = ((TextUtils.isEmpty(linkMenu) ? "" : linkMenu) + '\u0000').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        appDirLength += linkMenuData.length + 1;

        byte[] scanPathData = new byte[0];
        try {
            scanPathData = ((TextUtils.isEmpty(scanPath) ? "" : scanPath) + '\u0000').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        appDirLength += scanPathData.length + 5;

        byte[] bUserDir = new byte[0];
        try {
            bUserDir = ((TextUtils.isEmpty(userDir) ? "" : userDir) + '\u0000').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        appDirLength += bUserDir.length + 2;



        byte[] bytes = new byte[appDirLength];
        int currentLength = 0;
        System.arraycopy(appDir, 0, bytes, currentLength, appDir.length);
        currentLength += appDir.length;

        System.arraycopy(diagDir, 0, bytes, currentLength, diagDir.length);
        currentLength += diagDir.length;

        System.arraycopy(bCulture, 0, bytes, currentLength, bCulture.length);
        currentLength += bCulture.length;

        System.arraycopy(bSubtitle, 0, bytes, currentLength, bSubtitle.length);
        currentLength += bSubtitle.length;

        System.arraycopy(bSystemID, 0, bytes, currentLength, bSystemID.length);
        currentLength += bSystemID.length;

        bytes[currentLength++] = 1;

        bytes[currentLength++] = 12;
        Log.e("param", "log----" + bytes[currentLength - 1]);

        bytes[currentLength++] = (byte) unit;

        System.arraycopy(databaseName, 0, bytes, currentLength, databaseName.length);
        currentLength += databaseName.length;

        bytes[currentLength++] = 0;

        System.arraycopy(linkDir, 0, bytes, currentLength, linkDir.length);
        currentLength += linkDir.length;

        bytes[currentLength++] = (byte) productMacroType;

        System.arraycopy(bVIN, 0, bytes, currentLength, bVIN.length);
        currentLength += bVIN.length;

        System.arraycopy(vehicleName, 0, bytes, currentLength, vehicleName.length);
        currentLength += vehicleName.length;

        bytes[currentLength++] = 0;
        bytes[currentLength++] = 0;
        bytes[currentLength++] = 0;
        bytes[currentLength++] = 0;
        bytes[currentLength++] = (byte) (supportCommBox ? 1 : 0);

        System.arraycopy(linkMenuData, 0, bytes, currentLength, linkMenuData.length);
        currentLength += linkMenuData.length;

        bytes[currentLength++] = (byte) (runMode & 255);

        System.arraycopy(scanPathData, 0, bytes, currentLength, scanPathData.length);
        currentLength += scanPathData.length;

        // system id, big-endian, 4 bytes
        long mask = 0xFF000000L;
        int shift = 24;
        for (int i = 0; i < 4; i++, shift -= 8) {
            bytes[currentLength + i] = (byte) ((systemId & mask) >> shift);
            mask >>= 8;
        }
        currentLength += 4;

        bytes[currentLength++] = 1;

        System.arraycopy(bUserDir, 0, bytes, currentLength, bUserDir.length);
        currentLength += bUserDir.length;

        bytes[currentLength++] = 1;

        bytes[currentLength++] = (byte)(supportTopology & 255);
        return bytes;
    }

    public final void setCulture(String culture) {
        this.culture = culture;
    }

    public final void setDiagnosisDir(String diagnosisDir) {
        this.diagnosisDir = diagnosisDir;
    }

    public final void setDisplayDir(String displayDir) {
        this.displayDir = displayDir;
    }

    public final void setLinkDir(String linkDir) {
        this.linkDir = linkDir;
    }

    public final void setLinkMenu(String linkMenu) {
        this.linkMenu = linkMenu;
    }

    public final void setProductMacroType(int productMacroType) {
        this.productMacroType = productMacroType;
    }

    public final void setRunMode(int runMode) {
        this.runMode = runMode;
    }

    public final void setScanPath(String mScanPath) {
        this.scanPath = mScanPath;
    }

    public final void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public final void setSupportCommBox(boolean supportCommBox) {
        this.supportCommBox = supportCommBox;
    }

    public final void setSupportTopology(int supportTopology) {
        this.supportTopology = supportTopology;
    }

    public final void setSystemId(long systemId) {
        this.systemId = systemId;
    }

    public final void setTitle(String mTitle) {
        this.title = mTitle;
    }

    public final void setUnit(int mUnit) {
        this.unit = mUnit;
    }

    public final void setUserDir(String userFilePath) {
        this.userDir = userFilePath;
    }

    public final void setVehicleInfo(String vehicleInfo) {
        this.vehicleInfo = vehicleInfo;
    }

    public final void setVin(String vin) {
        this.vin = vin;
    }
}
