/*
 * Routes scan events to one of two tasks by mode: in mode 0 each result seen while scanning goes
 * to a DfuTask, and in any other mode results are matched against a DeviceConnectTask's target
 * address. On a match the connect task records the device, stops scanning and wakes threads
 * waiting on its scanLock. State changes are only logged, and only when the task's debug flag is
 * set.
 */
package ble;

import android.bluetooth.BluetoothDevice;

import com.draronex.appcore.diagnosis.DiagnosisUtils;

import connect.DeviceConnectTask;
import base.BaseTask;
import log.Logger2;
import scan.DeviceScanCallback;
import scan.DiscoveryScanner;
import scan.ScannedDevice;
import util.DeviceAddress;

public final class BleScanCallbackHandler extends DeviceScanCallback {
    /**
     * Selects the cast applied to scanner in both callbacks: 0 expects a DfuTask and any other
     * value a DeviceConnectTask, so a mismatch throws ClassCastException on the first event.
     */
    public final int mode;

    public final BaseTask scanner;

    public BleScanCallbackHandler(BaseTask taskScannerBase, int mode) {
        super();
        this.mode = mode;
        this.scanner = taskScannerBase;
    }


    @Override
    public void onDeviceFound(ScannedDevice scanResult) {
        switch (mode){
        case 0 ->{

            if(!((DfuTask) this.scanner).scanning) {
                if(((DfuTask) this.scanner).verboseEnabled) {
                    Logger2.verbose("" + "is already stop the scan, do nothing");
                }
            }

            else {
                ((DfuTask) this.scanner).onScanResult(scanResult);
            }
            return;
        }
        default->{

            if(!((DeviceConnectTask) this.scanner).scanning) {
                if(((DeviceConnectTask) this.scanner).verboseEnabled) {
                    Logger2.verbose("" + "is already stop the scan, do nothing");
                }

                return;
            }

            DeviceConnectTask scannerLocal = (DeviceConnectTask) this.scanner;
            scannerLocal.getClass();
            BluetoothDevice device = scanResult.device;
            // A result is acted on only while processState equals 515; in any other state the
            // state is logged and the result dropped.
            if(scannerLocal.processState != 515) {        
                DiagnosisUtils.appendLog(new StringBuilder("ignore process state: "), scannerLocal.processState);
            }
            else {
                
                // Matching uses exact, case-sensitive String equality, so a null target never
                // matches and the same address in another letter case is ignored.
                if(scannerLocal.targetAddress != null && scannerLocal.targetAddress.equals(device.getAddress())) {
                    scannerLocal.deviceName = scanResult.name;
                    scannerLocal.deviceAddress = device.getAddress();
                    if(scannerLocal.verboseEnabled) {
                        Logger2.verbose("find target device: name=" + scannerLocal.deviceName + " address=" + DeviceAddress.formatAddress(scannerLocal.deviceAddress));
                    }

                    // Clearing scanning before stopScan makes any result delivered afterwards
                    // return at the first check above.
                    scannerLocal.scanning = false;
                    DiscoveryScanner discoveryScanner = scannerLocal.scanner;
                    if(discoveryScanner != null) {
                        discoveryScanner.stopScan();
                    }

                    // notifyAll is only legal while holding scanLock, and setting targetFound
                    // under the same lock lets a woken waiter see the flag.
                    synchronized(scannerLocal.scanLock) {
                        scannerLocal.targetFound = true;
                        scannerLocal.scanLock.notifyAll();
                    }
                }
            }
            }}
    }
    @Override
    public void onStateChanged(int state) {
        switch (mode) {
            case 0 -> {
                if (((DfuTask) this.scanner).debugEnabled) {
                    Logger2.assertLog("" + "state= " + state);
                }
                return;
            }
            default -> {
                if (!((DeviceConnectTask) this.scanner).debugEnabled) {
                    return;
                }

                Logger2.assertLog("" + "state= " + state);
            }
        }
    }

}
