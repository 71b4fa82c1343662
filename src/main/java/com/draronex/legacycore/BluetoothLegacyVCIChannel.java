/*
 * A Bluetooth transport for the legacy VCI that drives communication slot 0 through MyExport and
 * reacts to link loss reported by BluetoothComm. Opening connects by the channel name and selects
 * the slot. A dropped link marks the channel closed, closes the slot and posts the closure with
 * its exception. isAvailable checks an opened channel by running initializeVCI over the selected
 * slot and records the outcome in the diagnosis log.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.log.DiagnosisLogUtils;
import com.draronex.diagnostic.fwcom.log.LogCollectionUtils;
import com.ralmezo.platform.BluetoothComm;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

public class BluetoothLegacyVCIChannel extends TtyLegacyVCIChannel implements
        IBluetoothCommStateListener {
    private static final String TAG = "Bluetooth";
    Context context;

    public void supportBle(boolean isSupport){
        BluetoothComm.supportBle(isSupport);
    }

    public BluetoothLegacyVCIChannel(Context context) {
        super(context);
        this.context = context;
        setChannelType(2);
        // The channel registers itself so BluetoothComm calls onBluetoothCommClosed when the link
        // drops.
        BluetoothComm.setStateListener(this);
        BluetoothComm.setContext(context);
    }

    public BluetoothLegacyVCIChannel(Context context, String name) {
        this(context);
        setName(name);
    }

    @Override
    protected void onOpen() throws Exception {
        boolean opened = MyExport.initConnect(0,
                getName());
        // A failed connect is thrown, so opening the channel fails instead of going on with no
        // slot.
        if (!opened) {
            throw new Exception("no vci channel found.");
        }
        MyExport.setComm(0);
    }

    @Override
    protected void onClose() {
        MyExport.closeComm(0);
    }

    @Override
    public void select() {
        MyExport.setComm(0);
    }

    @Override
    public int read(byte[] rxBuffer) {
        return 0;
    }

    @Override
    public int write(byte[] data, int offset, int lenToSend) {
        return 0;
    }

    @Override
    public void onBluetoothCommClosed(Exception e) {
        // State is set to closed before the slot is closed and listeners are told, so they see a
        // closed channel.
        setState(false);
        onClose();
        postChannelClosed(false, e);
    }

    @Override
    public boolean isAvailable() {
        if (!isOpened()) {
            return false;
        }

        // Selecting slot 0 first makes initializeVCI run over this channel.
        select();
        Log.d(TAG, ">>>>>>>>>>>>>The bluetooth initialization starts");
        boolean result = initializeVCI();
        if (!result) {
            DiagnosisLogUtils.getInstance().add("---->Failed to initialize the vci");
            MyExportEnvironment environment = MyExport.getEnvironment();
            String serialNo = DeviceCompat.getSerialNo(context);
            // The firmware-downloaded flag for this device's serial is cleared only when both an
            // environment and a serial number exist.
            if(environment != null && !TextUtils.isEmpty(serialNo)){
                Log.e("---->","初始化蓝牙失败，重置下载固件状态");
                DiagnosisLogUtils.getInstance().add("---->Failed to initialize the bluetooth. Reset the downloaded firmware status  ");
                environment.setVCIFirmwareDownloaded(serialNo,false);
            }
            LogCollectionUtils.getInstance().addLog(DiagnosisLogUtils.getInstance().getLog());
        } else {
            String serialNo = DeviceCompat.getSerialNo(context);
            DiagnosisLogUtils.getInstance().add(">>>>>>>>>>Initialization vci succeeded");
            DiagnosisLogUtils.getInstance().add(">>>>>>>>>>Current vci serialno:" + getVciSerialNo() + ",");
            DiagnosisLogUtils.getInstance().add(">>>>>>>>>>Current Device serialno:" + serialNo + ",");
            // Recording to the diagnosis log stops after a successful initialization.
            DiagnosisLogUtils.getInstance().setRecord(false);
        }
        return result;
    }

    @Override
    public void onBluetoothCommOpened() {
    }

}
