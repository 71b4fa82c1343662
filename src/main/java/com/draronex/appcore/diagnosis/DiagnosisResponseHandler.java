/*
 * Answers diagnostic packets from the service driver according to their response count. For a
 * request with no items it writes the trouble codes, data streams, ECU pairs or extra JSON cached
 * on the controller into the body as NUL-terminated UTF-8 fields and sends the packet back. For a
 * filled response it reads the body with a ByteReader: counts 1 and 3 (in mode 2) go through
 * generateReport, which builds a ReportTempData, drops empty modules and merges it into the report
 * recorder; count 4 becomes a JSON bean pushed through the controller message; count 5 builds an
 * auto-scan report model. The last packet handled is kept in currentRequest, cleared on start and
 * stop, so onUserInput can write the chosen key into it and resend it. Every parser reads fields
 * strictly in wire order, so adding or skipping one field shifts every field after it.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.diagnosis.message.AutoScanModule;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.diagnosis.message.DtcDatastreamAllBean;
import com.draronex.dcloud.models.DiagnosticReport.VehicleTroubleCode;
import com.draronex.appcore.report.ReportDetailRecord;
import com.draronex.appcore.report.ReportInfoSetter;
import com.draronex.appcore.report.ReportTempData;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.diagnostic.framework.FileCache2;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmClient;
import app.dialog.ActivityState;
import app.comm.channel.FilePacket;
import R.StringHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Relies on BaseProcessor for context, id and sendMessage; context is the DiagnosisController
 * given to the constructor, and it carries both the cached data that goes out and the report
 * objects that are filled in.
 */
public final class DiagnosisResponseHandler extends BaseProcessor {

    /**
     * Holds the packet most recently passed to handleMessage, so onUserInput can set a selected
     * index on it and resend it later; it is null before the first packet and after onStart or
     * onStop.
     */
    public FilePacket currentRequest;

    public DiagnosisResponseHandler(DiagnosisController context, int type) {
        super(context, type);
    }


    @Override
    public final void onStart(int retryTime) {
        // Dropping the old packet means onUserInput returns false until a new packet has arrived,
        // so no packet from an earlier run is resent.
        currentRequest = null;
    }


    @Override
    public final void onStop(int reason) {
        // Clearing the packet on stop has the same effect: input that arrives after stopping is
        // rejected instead of resending a stale packet.
        currentRequest = null;
    }


    @Override
    public final void handleMessage(DAVMServiceClient client, FilePacket request, DAVMNotification errorCode) {

        // Stored first, so every branch, including those that return early, leaves the packet
        // available to onUserInput.
        currentRequest = request;

        // A count of 0 means the packet asks the app to fill the body; counts 1, 3, 4 and 5 carry
        // a filled body to parse; other counts fall through to the resend at the end.
        final int responseCount = DiagnosisUtils.getItemCount(request);
        if (responseCount == 0) {

            // The header state picks which controller cache is serialized: 0 trouble codes, 1 data
            // streams, 2 ECU pairs, 3 extra JSON.
            final int status = request.getHeader().getFixedHeader().getState();
            this.context.settings.getUserProfile().getCulture();

            if (status == 0 /* Read Trouble Code(DTC) */) {

                // The count becomes 0 when the message or its items array is null; the header then
                // announces no items and the body is not replaced.
                int dtcCount = this.context.dtcMessage != null && this.context.dtcMessage.items != null ? this.context.dtcMessage.items.length : 0;
                request.getHeader().getFixedHeader().setItemCount(dtcCount);
                try {
                    final ArrayList<byte[]> arrPrefixBytes = new ArrayList<>();
                    int allBytes = 0;
                    for (int i = 0; i < dtcCount; i++) {

                        // A null field is written as an empty string but still gets its
                        // terminator, so every item always has exactly three fields for the reader
                        // to split.
                        byte[] itemNameBytes = this.context.dtcMessage.items[i].name != null ? this.context.dtcMessage.items[i].name.getBytes("UTF-8") : "".getBytes("UTF-8");
                        byte[] itemTextBytes = this.context.dtcMessage.items[i].text != null ? this.context.dtcMessage.items[i].text.getBytes("UTF-8") : "".getBytes("UTF-8");
                        byte[] itemStateBytes = this.context.dtcMessage.items[i].state != null ? this.context.dtcMessage.items[i].state.getBytes("UTF-8") : "".getBytes("UTF-8");
                        // Each field adds its byte length plus one NUL; for example name "P0300"
                        // (5 bytes), empty text and state "A" (1 byte) give 5+1+0+1+1+1 = 9 bytes.
                        final int d = itemNameBytes.length + 1 + itemTextBytes.length + 1 + itemStateBytes.length + 1;
                        allBytes += d;
                        final byte[] dtcItemBytes = new byte[d];
                        int pos = 0;
                        if (itemNameBytes.length > 0) {
                            System.arraycopy(itemNameBytes, 0, dtcItemBytes, pos, itemNameBytes.length);
                            pos += itemNameBytes.length;
                        }
                        // The terminator is written even after an empty field, so an empty value
                        // reads back as an empty string in the right slot.
                        dtcItemBytes[pos++] = (byte) 0x00;

                        if (itemTextBytes.length > 0) {
                            System.arraycopy(itemTextBytes, 0, dtcItemBytes, pos, itemTextBytes.length);
                            pos += itemTextBytes.length;
                        }
                        dtcItemBytes[pos++] = (byte) 0x00;

                        if (itemStateBytes.length > 0) {
                            System.arraycopy(itemStateBytes, 0, dtcItemBytes, pos, itemStateBytes.length);
                            pos += itemStateBytes.length;
                        }
                        // No increment is needed here: pos is d-1 at this point, the last slot of
                        // the item buffer.
                        dtcItemBytes[pos] = (byte) 0x00;
                        arrPrefixBytes.add(dtcItemBytes);
                    }

                    // allBytes is the sum of the item lengths, so the joined buffer is filled
                    // exactly; with no items setBody is not called and the body stays as it was.
                    if (arrPrefixBytes.size() > 0) {
                        byte[] dtcBytes = new byte[allBytes];
                        int pos = 0;
                        for (byte[] v : arrPrefixBytes) {
                            System.arraycopy(v, 0, dtcBytes, pos, v.length);
                            pos += v.length;
                        }
                        request.setBody(dtcBytes);
                    }
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                    // Resetting the count keeps the header from announcing items that the body
                    // does not hold.
                    request.getHeader().getFixedHeader().setItemCount(0);
                }
                // The cache is used once; a repeated request sends a zero count unless dtcMessage
                // is filled again.
                this.context.dtcMessage = null;
                sendMessage(request);
                return;
            } else if (status == 1 /* Data Stream */) {

                // Same pattern as the trouble codes, but each data stream item has five fields:
                // name, value, unit, max and min.
                int datastreamCount = this.context.cdsMessage != null && this.context.cdsMessage.items != null ? this.context.cdsMessage.items.length : 0;
                request.getHeader().getFixedHeader().setItemCount(datastreamCount);

                try {
                    final ArrayList<byte[]> arrPrefixBytes = new ArrayList<>();
                    int allBytes = 0;
                    for (int i = 0; i < datastreamCount; i++) {

                        byte[] nameBytes = new byte[0];
                        byte[] valueBytes = new byte[0];
                        byte[] unitBytes = new byte[0];
                        byte[] maxBytes = new byte[0];
                        byte[] minBytes = new byte[0];

                        // items cannot be null inside the loop, because the count is 0 whenever
                        // items is null.
                        final CDSMessage msg = this.context.cdsMessage;
                        if (msg.items[i].name != null) {
                            nameBytes = msg.items[i].name.getBytes("UTF-8");
                        }
                        if (msg.items[i].value != null) {
                            valueBytes = msg.items[i].value.getBytes("UTF-8");
                        }
                        if (msg.items[i].unit != null) {
                            unitBytes = msg.items[i].unit.getBytes("UTF-8");
                        }
                        if (msg.items[i].max != null) {
                            maxBytes = msg.items[i].max.getBytes("UTF-8");
                        }
                        if (msg.items[i].min != null) {
                            minBytes = msg.items[i].min.getBytes("UTF-8");
                        }
                        // For example name "RPM", value "800", unit "rpm" and empty max and min
                        // give 3+1+3+1+3+1+0+1+0+1 = 14 bytes.
                        final int d = nameBytes.length + 1 + valueBytes.length + 1 + unitBytes.length + 1 + maxBytes.length + 1 + minBytes.length + 1;
                        allBytes += d;
                        final byte[] dsBytes = new byte[d];

                        int pos = 0;
                        if (nameBytes.length > 0) {
                            System.arraycopy(nameBytes, 0, dsBytes, pos, nameBytes.length);
                            pos += nameBytes.length;
                        }
                        dsBytes[pos++] = (byte) 0x00;

                        if (valueBytes.length > 0) {
                            System.arraycopy(valueBytes, 0, dsBytes, pos, valueBytes.length);
                            pos += valueBytes.length;
                        }
                        dsBytes[pos++] = (byte) 0x00;

                        if (unitBytes.length > 0) {
                            System.arraycopy(unitBytes, 0, dsBytes, pos, unitBytes.length);
                            pos += unitBytes.length;
                        }
                        dsBytes[pos++] = (byte) 0x00;

                        if (maxBytes.length > 0) {
                            System.arraycopy(maxBytes, 0, dsBytes, pos, maxBytes.length);
                            pos += maxBytes.length;
                        }
                        dsBytes[pos++] = (byte) 0x00;

                        if (minBytes.length > 0) {
                            System.arraycopy(minBytes, 0, dsBytes, pos, minBytes.length);
                            pos += minBytes.length;
                        }
                        // pos is d-1 here, so the fifth terminator fills the last byte without
                        // running past the buffer.
                        dsBytes[pos] = (byte) 0x00;
                        arrPrefixBytes.add(dsBytes);
                    }

                    if (arrPrefixBytes.size() > 0) {
                        byte[] dtcBytes = new byte[allBytes];
                        int pos = 0;
                        for (byte[] v : arrPrefixBytes) {
                            System.arraycopy(v, 0, dtcBytes, pos, v.length);
                            pos += v.length;
                        }
                        request.setBody(dtcBytes);
                    }
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                    request.getHeader().getFixedHeader().setItemCount(0);
                }
                // Cleared after use, like the trouble code cache, so data streams are not sent
                // twice.
                this.context.cdsMessage = null;
                sendMessage(request);
                return;

            } else if (status == 2 /* ECU Information */) {

                // ECU information is sent as name/value pairs, each field NUL-terminated.
                int ecuCount = this.context.versionMessage != null && this.context.versionMessage.items != null ? this.context.versionMessage.items.length : 0;
                request.getHeader().getFixedHeader().setItemCount(ecuCount);

                try {
                    final ArrayList<byte[]> arrPrefixBytes = new ArrayList<>();
                    int allBytes = 0;
                    for (int i = 0; i < ecuCount; i++) {

                        byte[] nameBytes = this.context.versionMessage.items[i].name != null ? this.context.versionMessage.items[i].name.getBytes("UTF-8") : "".getBytes("UTF-8");
                        byte[] valueBytes = this.context.versionMessage.items[i].value != null ? this.context.versionMessage.items[i].value.getBytes("UTF-8") : "".getBytes("UTF-8");
                        // For example name "HW" and value "1.0" give 2+1+3+1 = 7 bytes.
                        final int d = nameBytes.length + 1 + valueBytes.length + 1;
                        allBytes += d;
                        final byte[] ecuInfoBytes = new byte[d];
                        int pos = 0;
                        if (nameBytes.length > 0) {
                            System.arraycopy(nameBytes, 0, ecuInfoBytes, pos, nameBytes.length);
                            pos += nameBytes.length;
                        }
                        ecuInfoBytes[pos++] = (byte) 0x00;

                        if (valueBytes.length > 0) {
                            System.arraycopy(valueBytes, 0, ecuInfoBytes, pos, valueBytes.length);
                            pos += valueBytes.length;
                        }
                        ecuInfoBytes[pos] = (byte) 0x00;
                        arrPrefixBytes.add(ecuInfoBytes);
                    }

                    if (arrPrefixBytes.size() > 0) {
                        byte[] dsBytes = new byte[allBytes];
                        int pos = 0;
                        for (byte[] v : arrPrefixBytes) {
                            System.arraycopy(v, 0, dsBytes, pos, v.length);
                            pos += v.length;
                        }
                        request.setBody(dsBytes);
                    }
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                    request.getHeader().getFixedHeader().setItemCount(0);
                }
                // Cleared after use so a later ECU request does not resend old pairs.
                this.context.versionMessage = null;
                sendMessage(request);
                return;

            } else if (status == 3) {
                // State 3 sends one NUL-terminated string taken from extraJson instead of a list
                // of items; the item count is left unchanged.
                byte[] actionTestBytes = null;
                try {
                    // A null extraJson becomes empty, which gives a body of a single zero byte.
                    String dataStreamValue = this.context.extraJson != null ? this.context.extraJson : "";
                    byte[] funcListBytes = dataStreamValue.getBytes("UTF-8");
                    actionTestBytes = new byte[funcListBytes.length + 1];
                    int pos = 0;
                    if (funcListBytes.length > 0) {
                        System.arraycopy(funcListBytes, 0, actionTestBytes, pos, funcListBytes.length);
                        pos += funcListBytes.length;
                    }
                    actionTestBytes[pos] = (byte) 0x00;
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                    // On an encoding failure the body falls back to the same single zero byte used
                    // for an empty string.
                    actionTestBytes = new byte[]{0};
                } finally {
                    // Set in finally, so a body is attached whichever way the try block ends.
                    request.setBody(actionTestBytes);
                }
                // This branch does not return: after clearing the cache it reaches the shared
                // sendMessage at the end of the method, as do states other than 0 to 3, which
                // leave the packet unchanged.
                this.context.extraJson = null;
            }

        } else if (responseCount == 1) {

            // 根据 dtc 数据生成报告
            generateReport(request);
            // Vehicle model and year are copied from hostInfo.value and hostInfo.name. The
            // report has already been saved by generateReport before this step.
            if (this.context.hostInfo != null) {
                //保存车辆信息
                this.context.reportDao.infoSetter.setVehicleModel(this.context.hostInfo.value);
                this.context.reportDao.infoSetter.setVehicleYear(this.context.hostInfo.name);
            }

        } else if (responseCount == 3 && this.context.mode == 2) {

            // In mode 2 a count of 3 is handled like count 1, but the packet is also re-marked and
            // sent straight back.
            generateReport(request);
            if (this.context.hostInfo != null) {
                this.context.reportDao.infoSetter.setVehicleModel(this.context.hostInfo.value);
                this.context.reportDao.infoSetter.setVehicleYear(this.context.hostInfo.name);
            }
            // currentRequest is the same packet as request, stored at the top; its status is set
            // through DiagnosisUtils before it is resent.
            DiagnosisUtils.setStatus(currentRequest, 1);
            sendMessage(currentRequest);
            return;

        } else if (4 == responseCount) {

            // Count 4 turns the body into a DtcDatastreamAllBean for the UI rather than saving a
            // report.
            DtcDatastreamAllBean all = new DtcDatastreamAllBean();
            all.title = request.getHeader().getTitle();
            // 通过长度去判断byte的什么位置存储的是什么类型的数据
            final int itemLenth = DiagnosisUtils.getItemCount(request);
            final ByteReader reader = new ByteReader();
            reader.data = request.getBody();
            reader.position = request.getBodyIndex();
            // Fixed prefix in wire order: VIN, model, a 32-bit mileage, vehicle name and diagnosis
            // path.
            all.vin = reader.readString("UTF-8");
            if (itemLenth > 2) {
                all.modelName = reader.readString("UTF-8");
            }
            //里程
            all.mileage = reader.readUInt32() + "";
            all.vehicleName = reader.readString("UTF-8");
            all.diagPath = reader.readString("UTF-8");
            // The serial number comes from the user profile, not from the packet.
            all.serialNum = this.context.settings.getUserProfile().getSerialNo();
            //模块
            final int moduleCount = request.getHeader().getFixedHeader().getItemCount();
            if (moduleCount > 0) {
                // With zero modules moduleData is never allocated and stays at the bean's default.
                all.moduleData = new DtcDatastreamAllBean.ModuleData[moduleCount];
            }
            for (int i = 0; i < moduleCount; i++) {
                all.moduleData[i] = new DtcDatastreamAllBean.ModuleData();
                all.moduleData[i].name = reader.readString("UTF-8");

                //ECU信息item个数
                final int ecuCount = reader.readUnsignedShort() & 0xffff;
                if (ecuCount > 0) {
                    all.moduleData[i].ecu = new DtcDatastreamAllBean.ECUInfo[ecuCount];
                }
                for (int j = 0; j < ecuCount; j++) {
                    all.moduleData[i].ecu[j] = new DtcDatastreamAllBean.ECUInfo();
                    all.moduleData[i].ecu[j].name = reader.readString("UTF-8");
                    all.moduleData[i].ecu[j].value = reader.readString("UTF-8");
                }


                // Trouble Code
                final int trcCount = reader.readUnsignedShort() & 0xffff;
                if (trcCount > 0) {
                    all.moduleData[i].troubleCode = new DtcDatastreamAllBean.TroubleCode[trcCount];
                }
                for (int j = 0; j < trcCount; j++) {
                    all.moduleData[i].troubleCode[j] = new DtcDatastreamAllBean.TroubleCode();
                    all.moduleData[i].troubleCode[j].code = reader.readString("UTF-8");
                    all.moduleData[i].troubleCode[j].text = reader.readString("UTF-8");
                    all.moduleData[i].troubleCode[j].state = reader.readString("UTF-8");
                }


                //datastream
                final int datastreamCount = reader.readUnsignedShort() & 0xffff;
                if (datastreamCount > 0) {
                    all.moduleData[i].dataStream = new DtcDatastreamAllBean.DataStream[datastreamCount];
                }
                for (int j = 0; j < datastreamCount; j++) {
                    all.moduleData[i].dataStream[j] = new DtcDatastreamAllBean.DataStream();
                    final String dataStreamName = reader.readString("UTF-8");          //D1
                    String dataStreamText = reader.readString("UTF-8");                 //D2
                    final String dataStreamUnit = reader.readString("UTF-8");          //D3
                    final String dataStreamMaxValue = reader.readString("UTF-8");      //D4
                    final String dataStreamMinValue = reader.readString("UTF-8");      //D5

                    // A non-empty value gets its bounds appended: text "12", min "0" and max "100"
                    // become "12|[0,100]"; with only max "100" it becomes "12|100".
                    if (!TextUtils.isEmpty(dataStreamText)) {
                        if (!TextUtils.isEmpty(dataStreamMinValue) && !TextUtils.isEmpty(dataStreamMaxValue)) {
                            dataStreamText = dataStreamText + "|[" + dataStreamMinValue + "," + dataStreamMaxValue + "]";
                        } else if (!TextUtils.isEmpty(dataStreamMinValue)) {
                            dataStreamText = StringHelper.concatThree(dataStreamText, "|", dataStreamMinValue);
                        } else if (!TextUtils.isEmpty(dataStreamMaxValue)) {
                            dataStreamText = StringHelper.concatThree(dataStreamText, "|", dataStreamMaxValue);
                        }
                    } else {
                        // With no value text the bounds stand in for it: min "0" and max "5" give
                        // "[0,5]", and a single bound is used as is.
                        if (!TextUtils.isEmpty(dataStreamMinValue) && !TextUtils.isEmpty(dataStreamMaxValue)) {
                            dataStreamText = "[" + dataStreamMinValue + "," + dataStreamMaxValue + "]";
                        } else if (!TextUtils.isEmpty(dataStreamMinValue)) {
                            dataStreamText = dataStreamMinValue;
                        } else if (!TextUtils.isEmpty(dataStreamMaxValue)) {
                            dataStreamText = dataStreamMaxValue;
                        }
                    }

                    // The raw max and min are kept alongside the formatted text, so the bounds
                    // appear in both.
                    DtcDatastreamAllBean.DataStream d = all.moduleData[i].dataStream[j];
                    d.name = dataStreamName;
                    d.text = dataStreamText;
                    d.unit = dataStreamUnit;
                    d.max = dataStreamMaxValue;
                    d.min = dataStreamMinValue;
                }

            }

            // The marker string is always consumed; only "@Freeze" starts the freeze frame
            // section, and otherwise freezonData is left unset.
            final String freezonFlag = reader.readString("UTF-8");
            if ("@Freeze".equals(freezonFlag)) {

                if (moduleCount > 0) {
                    all.freezonData = new DtcDatastreamAllBean.FreezonData[moduleCount];
                }
                // One freeze entry is read per module, using the same count as the module blocks.
                for (int i = 0; i < moduleCount; i++) {
                    all.freezonData[i] = new DtcDatastreamAllBean.FreezonData();
                    // Any non-zero byte sets isNoTrouble.
                    all.freezonData[i].isNoTrouble = reader.readByte() != 0x00;
                    final int dtcCount = reader.readUnsignedShort() & 0xffff;
                    if (dtcCount > 0) {
                        all.freezonData[i].freezon = new DtcDatastreamAllBean.Freezon[dtcCount];
                    }
                    for (int k = 0; k < dtcCount; k++) {
                        all.freezonData[i].freezon[k] = new DtcDatastreamAllBean.Freezon();
                        all.freezonData[i].freezon[k].code = reader.readString("UTF-8");
                        final int dataStreamCount = reader.readUnsignedShort() & 0xffff;
                        if (dataStreamCount > 0) {
                            all.freezonData[i].freezon[k].dataStream = new DtcDatastreamAllBean.FrozenDataStream[dataStreamCount];
                        }
                        for (int b = 0; b < dataStreamCount; b++) {
                            all.freezonData[i].freezon[k].dataStream[b] = new DtcDatastreamAllBean.FrozenDataStream();
                            all.freezonData[i].freezon[k].dataStream[b].name = reader.readString("UTF-8");
                            all.freezonData[i].freezon[k].dataStream[b].value = reader.readString("UTF-8");
                            all.freezonData[i].freezon[k].dataStream[b].unit = reader.readString("UTF-8");
                        }
                    }
                }
            }

            // The bean is converted, serialized to JSON and flushed with code 101; the return
            // skips the resend at the end, so this packet is not sent back.
            DtcDatastreamAllBean.DtcCdsAllBean covertAllBean = DtcDatastreamAllBean.DtcCdsAllBean.covertTo(all);
            this.context.message.setBody(covertAllBean.toJson());
            this.context.message.setCode(101);
            this.context.flushMessage();
            return;
        } else if (5 == responseCount) {
            // Count 5 builds an auto-scan report from a prefix and a list of modules with trouble
            // codes only.
            final ByteReader reader = new ByteReader();
            reader.data = request.getBody();
            reader.position = request.getBodyIndex();
            final String vin = reader.readString("UTF-8");
            final String modelName = reader.readString("UTF-8");
            final long mileage = reader.readUInt32();
            final String vehicleName = reader.readString("UTF-8");
            String diagPath = reader.readString("UTF-8");
            // Unlike the other layouts, this prefix ends with the vehicle year.
            final String vehicleYear = reader.readString("UTF-8");

            if (TextUtils.isEmpty(diagPath)) {
                // An empty path from the device is replaced by ActivityState.lastValue.
                diagPath = ActivityState.lastValue;
            }
            final ReportTempData tempData = new ReportTempData();
            tempData.setVin(vin);
            tempData.setVehicleModel(modelName);
            // The mileage is narrowed to int before the float conversion, so only values that fit
            // an int carry over unchanged.
            tempData.setMileage((float) (int) mileage);
            tempData.setVehicleName(vehicleName);
            tempData.setDiagPath(diagPath);
            tempData.setReportType(1);
            tempData.setVehicleYear(vehicleYear);

            // Any failure while getting the title, including a null packageInfo, gives an empty
            // report name.
            try {
                // packageInfo supplies the report name here; generateReport uses the same text as
                // a fallback vehicle name.
                tempData.setReportName(this.context.packageInfo.getText());
            } catch (Exception ex) {
                tempData.setReportName("");
            }

            // Here the module count is read from the body, not from the fixed header, and it is
            // used without a mask.
            final int moduleCount = reader.readUnsignedShort();
            final AutoScanModule[] arrModules = new AutoScanModule[moduleCount];
            for (int i = 0; i < moduleCount; i++) {

                arrModules[i] = new AutoScanModule();
                final String moduleName = reader.readString("UTF-8");
                arrModules[i].ModuleName = moduleName;

                final int trcCount = reader.readUnsignedShort();
                // The array is allocated even for a count of zero, so a module with no codes has
                // an empty array rather than null.
                arrModules[i].TroubleCode = new VehicleTroubleCode[trcCount];
                for (int j = 0; j < trcCount; j++) {

                    String code = reader.readString("UTF-8");
                    String text = reader.readString("UTF-8");
                    String stat = reader.readString("UTF-8");
                    arrModules[i].TroubleCode[j] = new VehicleTroubleCode();

                    VehicleTroubleCode vtc = arrModules[i].TroubleCode[j];
                    vtc.Code = code;
                    vtc.Text = text;
                    vtc.Stat = stat;
                }
            }

            tempData.setScanModules(arrModules);
            ReportInfoSetter reportInfoSetter = this.context.reportDao.infoSetter;
            DiagnosticReportModel dr;
            // The lock on the info setter is the same one generateReport takes before merging, so
            // building and merging do not interleave on the recorder.
            synchronized (reportInfoSetter) {
                dr = reportInfoSetter.recorder.buildModel(tempData);
            }
            // The built model becomes the controller's current report, and getReportDetail reads
            // it on the next line.
            this.context.reportDao.report = dr;

            // syn ui
            final ReportDetailRecord rdr = this.context.reportDao.getReportDetail();
            // The report detail is serialized with fastjson and flushed with code 110; the method
            // then reaches the resend at the end.
            this.context.message.setBody(JSON.toJSONString(rdr));
            this.context.message.setCode(110);
            this.context.flushMessage();
        }

        // The shared resend for count 0 states 3 and above, count 1, count 5 and any count no
        // branch matched, which includes count 3 outside mode 2.
        sendMessage(request);
    }


    @Override
    public final void handleDummyMessage(DavmClient client, FilePacket request, DummyDAVMNotification data) {
        // Dummy packets take the same path; handleMessage reads neither the client nor the
        // notification, so null is passed for both.
        handleMessage(null, request, null);
    }


    @Override
    public final boolean onUserInput(final UserInput inputData) {

        // Input is accepted only for this processor's id or for the fixed index 0x65.
        if (this.id != inputData.index && inputData.index != 0x65) {
            return false;
        }

        // With no packet held there is nothing to answer, so the input is left to other handlers.
        if (currentRequest == null) {
            return false;
        }

        if (inputData.key == 0x01) {
            // The key itself is written as the selected index and the held packet is sent back.
            currentRequest.getHeader().getFixedHeader().setSelectedIndex(inputData.key);
            sendMessage(currentRequest);
            return true;
        }

        if (inputData.key == 0xFFFC) {
            // Same handling as key 0x01: the key becomes the selected index and the held packet is
            // resent.
            currentRequest.getHeader().getFixedHeader().setSelectedIndex(inputData.key);
            sendMessage(currentRequest);
            return true;
        }

        // Any other key is rejected, so the caller may offer it elsewhere.
        return false;
    }

    /**
     * Parses a report body into ReportTempData and merges it into the recorder; from this handler
     * it runs for count 1 and for count 3 in mode 2, and all parsing is inside one try, so any
     * exception is printed and no merge takes place.
     */
    public final void generateReport(FilePacket request) {

        // The count decides whether a vehicle model field is present: count 1 has none, count 3
        // reads one.
        int itemCount = DiagnosisUtils.getItemCount(request);

        ReportTempData tempData = new ReportTempData();
        ByteReader byteReader = new ByteReader();
        byteReader.data = request.getBody();
        // Reading starts at the body index, not at offset 0, as in every other parser in this
        // handler.
        byteReader.position = request.getBodyIndex();
        try {
            //VIN
            tempData.setVin(byteReader.readString("UTF-8"));
            // An empty VIN in the data falls back to hostInfo.unit when hostInfo is set.
            if (android.text.TextUtils.isEmpty(tempData.getVin())) {
                if (this.context.hostInfo != null) {
                    tempData.setVin(this.context.hostInfo.unit);
                }
            }

            //	车型信息
            if (itemCount > 2) {
                tempData.setVehicleModel(byteReader.readString("UTF-8"));
            }
            //里程
            tempData.setMileage((float) byteReader.readUInt32());
            //		车名
            String vehicleName = byteReader.readString("UTF-8");
            // An empty vehicle name in the packet falls back to the packageInfo text.
            tempData.setVehicleName(android.text.TextUtils.isEmpty(vehicleName) ? this.context.packageInfo.getText() : vehicleName);
            //加载路径
            tempData.setDiagPath(byteReader.readString("UTF-8"));

            this.context.settings.getUserProfile().getSerialNo();

            // The number of module blocks comes from the fixed header, as in the count 4 parser.
            int moduleCount = request.getHeader().getFixedHeader().getItemCount();

            // The module list exists before the loop, because the merge check and the freeze
            // section below both read it.
            tempData.setVehicleModules(new ArrayList<>());
            // The VIN is cached under the file name of the load path (the scan path of a VIN detail
            // screen), so it can be looked up later by that name; a run without one caches nothing.
            if (this.context.arg2 != null) {
                FileCache2.getInstance(AppContextProvider.getContext(), "ACache").writeText(new File(this.context.arg2).getName(), tempData.getVin());
            }
            for (int i = 0; i < moduleCount; i++) {
                ReportTempData.ReportVehicleModule module = new ReportTempData.ReportVehicleModule();
                //模块名称
                module.moduleName = byteReader.readString("UTF-8");

                //ECU信息
                module.ecuInfos = new ArrayList<>();
                // Counts in this method are used without the 0xffff mask applied in the count 4
                // parser.
                int ecuCount = byteReader.readUnsignedShort();
                for (int j = 0; j < ecuCount; j++) {
                    DiagnosticReport.NameValuePair ecuInfo = new DiagnosticReport.NameValuePair();
                    ecuInfo.Name = byteReader.readString("UTF-8");
                    ecuInfo.Value = byteReader.readString("UTF-8");
                    module.ecuInfos.add(ecuInfo);
                }


                //故障码
                module.troubleCodes = new ArrayList<>();
                int troubleCodeCount = byteReader.readUnsignedShort();
                for (int j = 0; j < troubleCodeCount; j++) {
                    DiagnosticReport.VehicleTroubleCode troubleCode = new DiagnosticReport.VehicleTroubleCode();
                    troubleCode.Code = byteReader.readString("UTF-8");
                    troubleCode.Text = byteReader.readString("UTF-8");
                    troubleCode.Stat = byteReader.readString("UTF-8");
                    module.troubleCodes.add(troubleCode);
                }


                //datastream
                module.dataStreams = new ArrayList<>();
                int datastreamCount = byteReader.readUnsignedShort();
                for (int j = 0; j < datastreamCount; j++) {
                    final String datastreamName = byteReader.readString("UTF-8");           //D1
                    String datastreamText = byteReader.readString("UTF-8");                 //D2
                    final String datastreamUnit = byteReader.readString("UTF-8");        //D3
                    final String datastreamMaxValue = byteReader.readString("UTF-8");    //D4
                    final String datastreamMinValue = byteReader.readString("UTF-8");    //D5

                    // Only empty text is filled from the bounds: min "1" and max "9" give "[1,9]";
                    // a non-empty value is kept without the bounds added.
                    if (android.text.TextUtils.isEmpty(datastreamText)) {
                        if (!TextUtils.isEmpty(datastreamMinValue) && !TextUtils.isEmpty(datastreamMaxValue)) {
                            datastreamText = "[" + datastreamMinValue + "," + datastreamMaxValue + "]";
                        } else if (!TextUtils.isEmpty(datastreamMinValue)) {
                            datastreamText = datastreamMinValue + "";
                        } else if (!TextUtils.isEmpty(datastreamMaxValue)) {
                            datastreamText = datastreamMaxValue + "";
                        }
                    }

                    ReportTempData.ReportDataStreamItem reportDataStreamItem = new ReportTempData.ReportDataStreamItem();
                    reportDataStreamItem.max = datastreamMaxValue;
                    reportDataStreamItem.min = datastreamMinValue;
                    reportDataStreamItem.name = datastreamName;
                    reportDataStreamItem.text = datastreamText;
                    reportDataStreamItem.unit = datastreamUnit;

                    module.dataStreams.add(reportDataStreamItem);
                }

                // Each module starts with an empty freeze list; the freeze section below fills
                // only the last module in the list.
                module.freezeItems = new ArrayList<ReportTempData.FreezeItem>();


                // 模块名为空时并入上一个模块
                if (TextUtils.isEmpty(module.moduleName) && tempData.getVehicleModules().size() > 0) {
                    // A block with an empty name is folded into the previous module, filling only
                    // lists that are still empty: "Engine" with two ECU pairs and no codes,
                    // followed by an unnamed block with three codes, gives one "Engine" module
                    // with both.
                    ReportTempData.ReportVehicleModule lastModule = tempData.getVehicleModules().get(tempData.getVehicleModules().size() - 1);
                    if (lastModule.ecuInfos == null || lastModule.ecuInfos.size() == 0) {
                        lastModule.ecuInfos = module.ecuInfos;
                    }
                    if (lastModule.troubleCodes == null || lastModule.troubleCodes.size() == 0) {
                        lastModule.troubleCodes = module.troubleCodes;
                    }
                    if (lastModule.dataStreams == null || lastModule.dataStreams.size() == 0) {
                        lastModule.dataStreams = module.dataStreams;
                    }
                } else {
                    // A named block, or an unnamed first block with nothing to merge into, is
                    // added as a module of its own.
                    tempData.getVehicleModules().add(module);
                }
            }

            // The marker is read even when it is not "@Freeze", so the TPMS marker must be the
            // next string either way.
            final String freezonFlag = byteReader.readString("UTF-8");
//			Freezon Flag "@Freeze"

            if ("@Freeze".equals(freezonFlag)) {
                for (int i = 0; i < moduleCount; i++) {
                    //Freezon No Trouble Code
                    final byte freezonNoTroubleCode = byteReader.readByte();

                    // The no-trouble byte is read first to stay in step with the wire layout, then
                    // the trouble code count.
                    final int dtcCount = byteReader.readUnsignedShort();

                    if (dtcCount > 0) {
                        if (tempData.getVehicleModules() != null && tempData.getVehicleModules().size() > 0) {
                            // Freeze items from every entry are attached to the last module in the
                            // list, not to the module at index i.
                            ReportTempData.ReportVehicleModule lastModule = tempData.getVehicleModules().get(tempData.getVehicleModules().size() - 1);
                            if (lastModule.freezeItems == null) {
                                lastModule.freezeItems = new ArrayList<>();
                            }
                            for (int j = 0; j < dtcCount; j++) {
                                ReportTempData.FreezeItem freezonItem = new ReportTempData.FreezeItem();
                                //DTC Code
                                freezonItem.dtcCode = byteReader.readString("UTF-8");
                                freezonItem.dataStreams = new ArrayList<>();
                                //DataStream Item Count
                                final int dataStreamCount = byteReader.readUnsignedShort();
                                for (int k = 0; k < dataStreamCount; k++) {
                                    //DataStream Name
                                    ReportTempData.ReportDataStreamItem item = new ReportTempData.ReportDataStreamItem();
                                    item.name = byteReader.readString("UTF-8");
                                    //DataStream Value
                                    item.text = byteReader.readString("UTF-8");
                                    item.unit = byteReader.readString("UTF-8");
                                    freezonItem.dataStreams.add(item);
                                }

                                lastModule.freezeItems.add(freezonItem);
                            }
                        }

                    }  //dtcCount
                } // moduleCount
            }

            // An optional TPMS block follows the freeze section, announced by the marker
            // "@TPMSData".
            final String tpusDatastreamName = byteReader.readString("UTF-8");
            if ("@TPMSData".equals(tpusDatastreamName)) {
                ReportTempData.TpmsReport reportTpmsData = new ReportTempData.TpmsReport();

//			TPMS Sensor PART NO
                String tpmsSensorParNo = byteReader.readString("UTF-8");
                String tpmsSensorPrintNo = byteReader.readString("UTF-8");
                String tpmsSensorSn = byteReader.readString("UTF-8");

                reportTpmsData.TPMSSensorParNum = tpmsSensorParNo;
                reportTpmsData.TPMSSensorPrintNum = tpmsSensorPrintNo;
                reportTpmsData.TPMSSensorSN = tpmsSensorSn;

                // The TPMS run parameter comes from the controller's extraArgs, not from the
                // packet.
                tempData.setTPMSRunParameter(this.context.extraArgs);

                //TPMS Sensor Item Count
                int tpmsSensorCount = byteReader.readUnsignedShort();
                // The sensor array is allocated even for zero sensors, so whenever the marker is
                // present the pruning below is skipped.
                reportTpmsData.tpmsSensors = new ReportTempData.TpmsSensor[tpmsSensorCount];

                for (int i = 0; i < tpmsSensorCount; i++) {

//				Tire Position
                    String tirePositon = byteReader.readString("UTF-8");
//				Active ID
                    String activeId = byteReader.readString("UTF-8");
//				OBD ID
                    String obdId = byteReader.readString("UTF-8");
//				Pressure
                    String pressure = byteReader.readString("UTF-8");
//				Temperature
                    String temperature = byteReader.readString("UTF-8");
//				Battery
                    String battery = byteReader.readString("UTF-8");

                    reportTpmsData.tpmsSensors[i] = new ReportTempData.TpmsSensor();
                    ReportTempData.TpmsSensor tpsSensorItem = reportTpmsData.tpmsSensors[i];

                    tpsSensorItem.tirePos = tirePositon;
                    tpsSensorItem.activeId = activeId;
                    tpsSensorItem.obdId = obdId;
                    tpsSensorItem.pressure = pressure;
                    tpsSensorItem.temp = temperature;
                    tpsSensorItem.batteryInfo = battery;

                }
                tempData.setTpmsReport(reportTpmsData);

            }

            Iterator<ReportTempData.ReportVehicleModule> iterator = tempData.getVehicleModules().iterator();
            // Without TPMS sensor data, modules with no data streams, ECU pairs, trouble codes or
            // freeze items are dropped; with TPMS data every module is kept.
            if (tempData.getTpmsReport() == null || tempData.getTpmsReport().tpmsSensors == null) {
                while (iterator.hasNext()) {
                    final ReportTempData.ReportVehicleModule module = iterator.next();
                    if (module != null) {
                        if (module.dataStreams != null && !module.dataStreams.isEmpty()) {
                            continue;
                        }
                        if (module.ecuInfos != null && !module.ecuInfos.isEmpty()) {
                            continue;
                        }
                        if (module.troubleCodes != null && !module.troubleCodes.isEmpty()) {
                            continue;
                        }
                        if (module.freezeItems != null && !module.freezeItems.isEmpty()) {
                            continue;
                        }
                    }
                    // Reached for a null module or one whose four lists are all null or empty.
                    iterator.remove();
                }
            }

            // Nothing is merged when no module remains, so an empty scan leaves the stored report
            // unchanged.
            if (tempData.getVehicleModules().size() > 0) {
                tempData.setClientInfo(new DiagnosticReport.ClientInfo());

                //单位 0是metric。1是 british ，2是American
                String unitStr = this.context.settings.getUserProfile().getUnit();
                int unit = 0;
                // The match ignores case, and any value other than "British" or "American" maps to
                // 0, as "Metric" does.
                if (!unitStr.equalsIgnoreCase("Metric")) {
                    if (unitStr.equalsIgnoreCase("British")) {
                        unit = 1;
                    } else if (unitStr.equalsIgnoreCase("American")) {
                        unit = 2;
                    }
                }
                tempData.setUnit(unit);
                //存储报告
                ReportInfoSetter reportInfoSetter = this.context.reportDao.infoSetter;
                synchronized (reportInfoSetter) {
                    // The merge takes the same lock as buildModel in the count 5 path.
                    reportInfoSetter.recorder.mergeReportData(tempData);
                }
            }
        } catch (Exception ex) {
            // Any failure, such as a read past the end of the body or a null in the controller, is
            // only printed; the method returns normally and the caller carries on.
            ex.printStackTrace();
        }
    }
}
