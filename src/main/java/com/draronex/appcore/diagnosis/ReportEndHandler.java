/*
 * Ends a diagnosis session: it releases the serial port and wake lock, may ask the UI to confirm
 * report details, then finishes the session. handleMessage sends a code 106 ReportMessage only
 * when the model supports new reports, modules are not loaded, no stop code is set and the report
 * data is ready. It then blocks on WaitHolder.waiter until onUserInput gets key 1 or 2, copies the
 * edited fields into the recorder and wakes it. finishDiagnosis stops the client, trims the
 * buffer's references, records location and vehicle info, and triggers the upload. It then sends a
 * code 14 EndMessage, toggles the VCI RTS line on VCI devices and powers the VCI off.
 */
package com.draronex.appcore.diagnosis;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.common.GeoPosition;
import com.draronex.appcore.diagnosis.message.EndMessage;
import com.draronex.appcore.diagnosis.message.ReportMessage;
import com.draronex.appcore.report.ReportTempData;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.SettingsDispatcher;
import com.draronex.diagnostic.framework.WaitHolder;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmClient;
import app.dialog.ActivityState;
import app.comm.channel.FilePacket;
import serialport.SerialPortReader;
import serialport.SerialPortUtils;
import app.mireza.StoreHolder;
import app.mireza.MireZa;

import io.netty.util.ReferenceCounted;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ReportEndHandler extends BaseProcessor {
    public ReportEndHandler(DiagnosisController diagnosisController, int i) {
        super(diagnosisController, i);
    }

    @Override
    public final void onStart(int i) {
    }

    @Override
    public final void onStop(int i) {
    }

    @Override
    public final void handleMessage(DAVMServiceClient dAVMServiceClient, FilePacket diagRequest, DAVMNotification dAVMNotification) {
        boolean stopping = ActivityState.stopping;

        SerialPortReader reader = SerialPortUtils.reader;
        try {
            // The reader is stopped and its buffer cleared before the port is closed, and the port
            // is nulled so later checks see it as gone. Any failure in this cleanup is swallowed
            // so ending continues.
            if (reader.port != null) {
                reader.running = false;
                reader.buffer.clear();
                reader.port.close();
                reader.port = null;
            }
            MireZa store = StoreHolder.instance;
            // The flag check and the release run under the store's lock. The flag is cleared after
            // release, so the wake lock is released at most once.
            synchronized (store) {
                if (((AtomicBoolean) store.holder).get()) {
                    PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) store.database;
                    if (wakeLock != null) {
                        wakeLock.release();
                    }
                    ((AtomicBoolean) store.holder).set(false);
                }
            }
        } catch (Exception e) {
        }

        context.reportInProgress = false;

        // Breaking out of this block skips the report prompt and goes straight to finishDiagnosis.
        // A null setting counts as unsupported, and so does one whose read throws.
        reportCheck:
        {
            try {
                Boolean noSupportNewReport = context.settings.getModelProfile().getNoSupportNewReport();
                if (noSupportNewReport == null || noSupportNewReport) {
                    break reportCheck;
                }
            } catch (Exception e) {
            }

            boolean modulesLoaded;
            try {
                modulesLoaded = context.modulesLoaded;
            } catch (NullPointerException e) {
                modulesLoaded = false;
            }

            if (!modulesLoaded) {
                // A set codeText means the session ended for an outside reason. That case is only
                // logged, and no prompt is shown.
                if (context.codeText != null) {
                    Log.d("o", "-----pt end with external stop reason. code: " + context.codeText.code);
                } else {

                    ReportTempData tempData = null;
                    try {
                        // A null anywhere along this chain leaves tempData null, and the prompt is
                        // then skipped.
                        tempData = context.reportDao.infoSetter.recorder.reportData;
                    } catch (NullPointerException e) {
                    }

                    try {
                        // filterVehicleModules is called even when tempData is null, before the
                        // readiness check.
                        context.filterVehicleModules(tempData);

                        if (tempData != null && tempData.isReportDataReady()) {
                            ReportMessage m = new ReportMessage();
                            m.errorCode = 0;
                            m.errorText = "R.text.REPORT_GENERATOR_SETTING";
                            m.vehicleName = tempData.getVehicleName();
                            m.vehicleYear = tempData.getVehicleYear();
                            m.vehicleNumber = "";
                            m.vin = tempData.getVin();
                            m.mileage = String.valueOf(tempData.getMileage());

                            try {
                                // The report name falls back to empty when reading the package
                                // text throws.
                                m.reportName = context.packageInfo.getText();
                            } catch (Exception e) {
                                m.reportName = "";
                            }

                            try {
                                m.reportName = context.packageInfo.getText();
                                // Unit mapping: an empty profile unit uses the report data's unit,
                                // "British" gives "1", "American" gives "2" and anything else
                                // gives "0". An exception falls back to the data's unit.
                                String unit = context.settings.getUserProfile().getUnit();

                                if (TextUtils.isEmpty(unit)) {
                                    m.unit = String.valueOf(tempData.getUnit());
                                } else if (unit.equals("British")) {
                                    m.unit = "1";
                                } else if (unit.equals("American")) {
                                    m.unit = "2";
                                } else {
                                    m.unit = "0";
                                }
                            } catch (Exception e) {
                                m.unit = String.valueOf(tempData.getUnit());
                            }

                            // WriteMapNullValue keeps null fields in the JSON as explicit null
                            // keys.
                            String content = JSON.toJSONString(m, SerializerFeature.WriteMapNullValue);
                            context.message.setBody(content);
                            context.message.setCode(106);
                            context.flushMessage();

                            // This thread waits here until onUserInput calls wake, so
                            // finishDiagnosis runs only after the user's edits are applied.
                            WaitHolder.waiter.await();
                        }

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Reached on every path, whether or not the prompt was shown.
        finishDiagnosis(dAVMServiceClient);
    }

    @Override
    public final void handleDummyMessage(DavmClient davmClient, FilePacket diagRequest, DummyDAVMNotification dummyDAVMNotification) {
        // The client passed is null. finishDiagnosis uses it only when the controller is not
        // initialized.
        handleMessage(null, diagRequest, null);
    }

    @Override
    public final boolean onUserInput(UserInput input) {
        // Accepts key 1 or 2 aimed at this processor's index. Non-null fields from the UI are
        // copied into the recorder, and the method always returns false.
        if (input != null && (input.key == 1 || input.key == 2) && input.index == id) {

            if (input.values != null && input.values.length > 0) {
                // values[0] holds ReportMessage JSON. Null fields leave the recorder's values
                // unchanged, and edits apply only when the recorder's data is ready.
                ReportMessage reportMessage = JSON.parseObject(input.values[0], ReportMessage.class);
                ReportTempData recoder = null;

                try {
                    recoder = context.reportDao.infoSetter.recorder.reportData;
                } catch (NullPointerException ignored) {
                }

                if (recoder != null && recoder.isReportDataReady()) {

                    if (reportMessage.vehicleName != null) {
                        recoder.setVehicleName(reportMessage.vehicleName);
                    }

                    if (reportMessage.vehicleNumber != null) {
                        recoder.setVehicleNumber(reportMessage.vehicleNumber);
                    }

                    if (reportMessage.vehicleYear != null) {
                        recoder.setVehicleYear(reportMessage.vehicleYear);
                    }

                    if (reportMessage.vin != null) {
                        recoder.setVin(reportMessage.vin);
                    }

                    if (reportMessage.reportName != null) {
                        recoder.setReportName(reportMessage.reportName);
                    }

                    try {
                        // Float.parseFloat throws NullPointerException on null, so both exceptions
                        // are caught here. Integer.parseInt throws NumberFormatException on null,
                        // so one catch is enough below. On failure the old value is kept.
                        recoder.setMileage(Float.parseFloat(reportMessage.mileage));
                    } catch (NumberFormatException | NullPointerException ignored) {
                        Log.d("o", "-----user input param error. mileage: " + reportMessage.mileage);
                    }

                    try {
                        recoder.setUnit(Integer.parseInt(reportMessage.unit));
                    } catch (NumberFormatException ignored) {
                        Log.d("o", "-----user input param error. unit: " + reportMessage.unit);
                    }
                }
            }

            if (input.key == 1 || input.key == 2) {
                // The wait is released even when there are no values or the recorder is not ready,
                // so the end flow always continues after key 1 or 2.
                WaitHolder.waiter.wake();
            }
        }

        return false;
    }

    public final void finishDiagnosis(DAVMServiceClient dAVMServiceClient) {
        // Before the controller is initialized the passed client is used, so it must be non-null in that case.
        if (!this.context.initialized) {
            dAVMServiceClient.control("STOP_LOW_LINK_DATA_LOG", null);
            dAVMServiceClient.stop(false);
        } else {
            this.context.dummyClient.sendControl("STOP_LOW_LINK_DATA_LOG", null);
            this.context.dummyClient.sendStop(false);
        }
        // The package is marked stopped before the report data is finalized and uploaded.
        this.context.core.packageManager.registerPackageStopped(this.context.packageInfo.getApplicationId());

        ReferenceCounted lock = this.context.buffer;
        // Only the extra references are dropped; for example 3 becomes 1, and a single one is
        // left alone.
        if (lock != null && lock.refCnt() > 1) {
            this.context.buffer.release(this.context.buffer.refCnt() - 1);
        }

        // The location JSON becomes the recorder's position, and a parse failure is only logged.
        // The locks are taken on infoSetter, then on recorder; keep this order wherever both are
        // held.
        String position = this.context.core.locationSource.getPositionJson();

        if (!TextUtils.isEmpty(position)) {
            try {
                GeoPosition geoPosition = JSON.parseObject(position, GeoPosition.class);

                if (geoPosition != null) {
                    DiagnosticReport.Location location = new DiagnosticReport.Location();
                    location.addr = geoPosition.Address;
                    location.aoi = geoPosition.AoiName;
                    location.lat = geoPosition.Latitude;
                    location.lon = geoPosition.Longitude;
                    location.poi = geoPosition.PoiName;
                    synchronized (this.context.reportDao.infoSetter) {
                        synchronized (this.context.reportDao.infoSetter.recorder) {
                            this.context.reportDao.infoSetter.recorder.position = location;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The host info's value becomes the vehicle model and its name becomes the year.
        if (this.context.hostInfo != null) {
            this.context.reportDao.infoSetter.setVehicleModel(this.context.hostInfo.value);
            this.context.reportDao.infoSetter.setVehicleYear(this.context.hostInfo.name);
        }

        boolean modulesLoaded = false;

        try {
            modulesLoaded = this.context.modulesLoaded;
        } catch (NullPointerException ignored) {
        }

        // When modules were loaded, the report's vehicle module list is emptied before the upload.
        if (modulesLoaded && !(this.context.getReportData() == null || this.context.getReportData().getVehicleModules() == null)) {
            this.context.getReportData().getVehicleModules().clear();
        }

        // The value returned by triggerUpload is sent to the UI as the report id.
        int submitReport = this.context.triggerUpload(true);
        EndMessage endMessage = new EndMessage();
        endMessage.errorCode = 0;
        endMessage.errorText = "R.text.DIAGNOSEEND";

        // A stop code replaces the default end text only when the main activity is not shown. The
        // flag is then reset, so this check applies to one finish only.
        if (this.context.codeText != null && !ActivityState.mainActivityShown) {
            endMessage.errorCode = this.context.codeText.code;
            endMessage.errorText = this.context.codeText.text;
        }

        ActivityState.mainActivityShown = false;
        endMessage.reportId = submitReport;
        String content = JSON.toJSONString(endMessage);
        this.context.message.setBody(content);
        this.context.message.setCode(14);
        this.context.flushMessage();

        // A null model setting skips the VCI reset. Otherwise the stored "SupportRebootVci"
        // preference wins, with the model value as its default.
        Boolean supportRebootVic = this.context.settings.getModelProfile().getSupportRebootVic();

        if (supportRebootVic != null) {
            SettingsDispatcher dispatcher = SettingsDispatcher.getInstance();
            String prefsName = (String) dispatcher.prefsName;
            boolean sup = ((Context) dispatcher.context).getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .getBoolean("SupportRebootVci", supportRebootVic);
            // The RTS line is set three times with 10 ms pauses between them, as rts, !rts, rts.
            // rts is true only in device mode 2 when reboot is not supported, which gives 1,0,1;
            // every other case gives 0,1,0. The log string records that sequence.
            if (DeviceCompat.isVciDevice(this.context.context)) {
                boolean rts = false;
                if (DeviceCompat.getDeviceMode(this.context.context) == 2 && !sup) {
                    rts = true;
                }

                StringBuilder s = new StringBuilder();
                s.append(">>>>>>>>>>>>>>>>>>");

                Intent vciSwitchIntent = new Intent("com.langren.vci");
                vciSwitchIntent.putExtra("name", "vci_wire_rts");
                vciSwitchIntent.putExtra("onoff", rts ? "1" : "0");
                vciSwitchIntent.putExtra("set_or_get", "set");
                this.context.context.sendBroadcast(vciSwitchIntent);
                s.append("ResetVCI\n\n");

                s.append("vci_wire_rts:").append(rts ? "1" : "0").append("\n").append("vci_wire_rts:");
                SystemClock.sleep(10);

                Intent vciSwitchIntent1 = new Intent("com.langren.vci");
                vciSwitchIntent1.putExtra("name", "vci_wire_rts");
                vciSwitchIntent1.putExtra("onoff", rts ? "0" : "1");
                vciSwitchIntent1.putExtra("set_or_get", "set");
                this.context.context.sendBroadcast(vciSwitchIntent1);

                s.append(rts ? "0" : "1").append("\n").append("vci_wire_rts:");
                SystemClock.sleep(10);

                Intent vciSwitchIntent2 = new Intent("com.langren.vci");
                vciSwitchIntent2.putExtra("name", "vci_wire_rts");
                vciSwitchIntent2.putExtra("onoff", rts ? "1" : "0");
                vciSwitchIntent2.putExtra("set_or_get", "set");
                this.context.context.sendBroadcast(vciSwitchIntent2);

                s.append(rts ? "1" : "0").append("\n");
                Log.d("DeviceCompat", s.toString());
            }
        }

        // The VCI is powered off and the expert mode value reset on every finish, whether or not a
        // reset pulse was sent.
        DeviceCompat.powerOffVci(this.context.context);
        ExpertModeHolder.currentValue = 0;
    }
}
