/*
 * Routes Android Handler messages for many unrelated components. It picks the branch by the type
 * fixed at construction and casts the shared target field to the class that branch expects. Each
 * branch reads msg.what, arg1 and obj as its owner posts them. It then updates views, turns system
 * data into JavascriptEvent text for a DiagnosticEventBridge, notifies AppCoreListener lists, or
 * finishes screenshot, PDF and CSV work on the handler's looper thread. Several worker branches
 * clear a busy or checking flag and call stop() only after their listeners have run, and the
 * long-screenshot branch hands a bitmap to a thread waiting on a shared lock.
 */
package app.handler;

import animation.StartPage;
import app.files.FileUtils;
import app.plugin.ProfileSyncManager;
import app.plugin.ServiceResultHolder;
import app.plugin.ServiceWorker;
import app.plugin.VersionUpdater;
import app.screenshot.CaptureAnimatorListener;
import app.screenshot.LongScreenshot;
import app.screenshot.ScrollUpdateListener;
import app.vm.VmV1Runner;
import bluetooth.BluetoothBridge;
import bluetooth.BluetoothHolder;
import bluetooth.dfu.BaseDfuAdapter;
import com.peldatix.DiagnosticEventBridge;
import com.peldatix.JavascriptEvent;
import com.peldatix.ExportState;
import com.peldatix.vinscan.VinScanner;
import com.draronex.appcore.AppCoreListener;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.UICloudService;
import com.draronex.dcloud.models.CheckUIParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;
import com.draronex.dcloud.models.PadCloudWebServiceResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.StringServiceResult;
import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.HandlerMachine;
import com.draronex.diagnostic.framework.SystemProperties;
import com.draronex.settings.AppState;
import com.ralmezo.platform.MyExport;
import dummy.vmv1.DummyVinScanPackage;
import dummy.vmv1.DummyVmV1Callback;
import R.StringHelper;
import wifi.WifiHelper;
import wifi.WifiInfo2;
import wifi.WifiListener;
import wifi.WifiWorker;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * One handler class serves every owner, and the type chosen at construction decides how target is
 * read. A wrong pairing of type and target is not caught at construction; it fails with a
 * ClassCastException when the first matching message is handled.
 */
public final class MessageHandler extends Handler
{
    /**
     * Selects the branch of handleMessage. Values 0 to 12 each have their own branch, and any
     * other value routes to the long-screenshot codes 100, 200, 300 and 400 with target read as a
     * LongScreenshot.
     */
    public final int type;
    /**
     * Owner object that the branch casts to. The type-11 constructor stores a WeakReference here
     * rather than the holder itself, so that branch unwraps it before use.
     */
    public Object target;

    /**
     * Leaves target null, so the caller must assign it before any message is handled, because the
     * branches read it as soon as they run.
     */
    public MessageHandler(Looper looper, int type) {
        super(looper);
        this.type = type;
    }

    /**
     * Drives the start page's progress and message areas for type 10. What 1, 2 and 3 show a
     * percentage from msg.obj, each with its own label set; 4 hides the progress area and 5 shows
     * a message. The message area is hidden at the top for every code, so only what 5 leaves it
     * visible.
     */
    private void updateProgressView(Message msg) {
        StartPage page = (StartPage) this.target;
        page.messageLayout.setVisibility(View.INVISIBLE);
        switch (msg.what) {
            case 1:
            case 2:
            case 3: {
                // msg.obj must be an Integer percentage. The boxed value is kept so that it can be
                // stored as the bar's tag below.
                Integer progress = (Integer) msg.obj;
                int value = progress;
                // nothing to do when the bar already shows this value
                if (page.progressBar.getTag() != null && ((Integer) page.progressBar.getTag()).intValue() == value) {
                    // The early return also skips the visibility changes, so a repeated value such
                    // as 45 after 45 leaves the progress area exactly as it was.
                    return;
                }
                if (page.progressLayout.getVisibility() != View.VISIBLE) {
                    page.progressLayout.setVisibility(View.VISIBLE);
                }
                // The tag records the last value shown, and the equality check above compares
                // against it on the next message.
                page.progressBar.setTag(progress);
                page.progressBar.setProgress(value);
                if (page.progressText.getVisibility() != View.VISIBLE) {
                    page.progressText.setVisibility(View.VISIBLE);
                }
                // At 100 or more the label switches to a completion string without the number.
                // What 2 and 3 share the same completion string and differ only below 100. For
                // example, what 1 with 40 formats its template with 40, while what 1 with 100 uses
                // the plain finished string.
                String label;
                switch (msg.what) {
                    case 1:
                        label = (value >= 100) ? page.formatString(2131756011) : page.formatString(2131756010, progress);
                        break;
                    case 2:
                        label = (value >= 100) ? page.formatString(2131756015) : page.formatString(2131756014, progress);
                        break;
                    case 3:
                        label = (value >= 100) ? page.formatString(2131756015) : page.formatString(2131756016, progress);
                        break;
                    // Only what 1 to 3 enter this block, so this case is not reached; it keeps
                    // label definitely assigned for the compiler.
                    default:
                        label = "";
                        break;
                }
                page.progressText.setText(label);
                break;
            }
            // Hides the bar and its text without touching the tag or the bar's value.
            case 4: {
                if (page.progressLayout.getVisibility() != View.INVISIBLE) {
                    page.progressLayout.setVisibility(View.INVISIBLE);
                }
                if (page.progressText.getVisibility() != View.INVISIBLE) {
                    page.progressText.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case 5: {
                // With an object, its text is formatted into the message template; otherwise a
                // fixed string resource is shown. The area is made visible again after the hide at
                // the top of the method.
                if (msg.obj != null) {
                    page.messageText.setText(page.formatString(2131756008, msg.obj.toString()));
                } else {
                    page.messageText.setText(2131756012);
                }
                page.messageLayout.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Dispatches on type first and on msg.what second. Inside a branch, codes that have no case
     * either fall through to super.handleMessage or are silently ignored, depending on the branch.
     */
    @Override
    public final void handleMessage(Message msg) {
        switch (this.type) {
            // HandlerMachine path. Messages are forwarded only while its running flag is true, so
            // anything still queued after it stops is dropped.
            case 9:
            {
                HandlerMachine host = (HandlerMachine)this.target;
                // Handler's default handleMessage does nothing, so the forwarding below does the
                // real work.
                super.handleMessage(msg);
                try {
                    if (host.running.get()) {
                        host.handleMessage(msg);
                    }
                }catch (Exception e) { e.printStackTrace(); }
            } break;
            // Data-stream playback. What 0 plays the next frame, passing true; every other code
            // goes to the base handler.
            case 0:
            {
                if (msg.what == 0) {
                    ((DataStreamPlayer)this.target).playNextFrame(true);
                } else {
                    super.handleMessage(msg);
                }
            } break;
            // Wi-Fi branch. Nothing happens while the worker has no listener, even for unknown
            // codes. What 1 reports the state in arg1; what 2 turns the latest scan into WifiInfo2
            // records and sends them as one WIFI_SCAN_RESULT event.
            case 1:
            {
                WifiWorker worker = (WifiWorker)this.target;
                WifiListener wifiListener = worker.wifiListener;
                if (wifiListener != null) {
                    switch (msg.what) {
                        case 1:  {
                            int wifiState = msg.arg1;
                            // The listener must also be a DiagnosticEventBridge. The event is
                            // turned into text with toString before dispatch, and the source is
                            // tagged WifiManager.
                            DiagnosticEventBridge bridge = (DiagnosticEventBridge) wifiListener;
                            JavascriptEvent event = StringHelper.newJavascriptEvent("WIFI_STATE");
                            event.setData(wifiState);
                            event.setFrom("WifiManager");
                            bridge.dispatchEvent(event.toString());
                        } break;
                        case 2: {
                            // Scan results and saved networks are read at handling time. When the
                            // saved list is null or empty, every result takes the unsaved path
                            // below.
                            List<ScanResult> scanResultList = worker.wifiManager.getScanResults();
                            List<WifiInfo2> tempList = new ArrayList<>();
                            List<WifiConfiguration> configurationList = worker.wifiManager.getConfiguredNetworks();

                            for (ScanResult sr : scanResultList) {
                                // find the saved configuration whose unquoted SSID matches this result
                                WifiConfiguration wifiConfig = null;
                                // Results with an empty SSID, such as hidden networks, skip
                                // matching and are reported as unsaved.
                                if (!TextUtils.isEmpty(sr.SSID) && configurationList != null && configurationList.size() != 0) {
                                    for (WifiConfiguration wcg : configurationList) {
                                        if (TextUtils.isEmpty(wcg.SSID)) {
                                            continue;
                                        }
                                        String wcgSSID = wcg.SSID;
                                        if (wcgSSID.startsWith("\"")) {
                                            wcgSSID = wcgSSID.substring(1);
                                        }

                                        if (wcgSSID.endsWith("\"")) {
                                            wcgSSID = StringHelper.substringRange(1, 0, wcgSSID);
                                        }

                                        // Only the first matching saved network is used, and later
                                        // duplicates in the saved list are ignored.
                                        if (wcgSSID.equals(sr.SSID)) {
                                            wifiConfig = wcg;
                                            break;
                                        }
                                    }
                                }

                                WifiInfo2 wifiInfo;
                                if (wifiConfig != null) {
                                    // Both SSIDs are compared in the raw form the platform
                                    // returns. The connection counts only when it is on this saved
                                    // network; otherwise the entry is built from the configuration
                                    // alone.
                                    WifiInfo connInfo = worker.wifiManager.getConnectionInfo();
                                    if (!connInfo.getSSID().equals(wifiConfig.SSID)) {
                                        connInfo = null;
                                    }

                                    if (connInfo == null) {
                                        wifiInfo = new WifiInfo2();
                                        wifiInfo.setBssid(wifiConfig.BSSID);
                                        wifiInfo.setConnected(false);
                                        wifiInfo.setIp("");
                                        wifiInfo.setLinkSpeed(0);
                                        wifiInfo.setMac("");
                                        wifiInfo.setNetworkId(wifiConfig.networkId);
                                        // Counts as secured when the saved network allows WPA-PSK,
                                        // WPA-EAP or 802.1X key management, or has a first WEP key
                                        // set.
                                        boolean security = wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) || wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X) || wifiConfig.wepKeys[0] != null;
                                        wifiInfo.setSecurity(security);
                                        String SSID = wifiConfig.SSID;
                                        if (SSID.startsWith("\"")) {
                                            SSID = SSID.substring(1);
                                        }

                                        if (SSID.endsWith("\"")) {
                                            SSID = StringHelper.substringRange(1, 0, SSID);
                                        }

                                        wifiInfo.setSsid(SSID);
                                        // An RSSI of -1 is only provisional, because the scan
                                        // level replaces it after this if/else.
                                        wifiInfo.setRssi(-1);
                                        wifiInfo.setSignalLevel(WifiHelper.rssiToLevel(wifiInfo.getRssi()));
                                    } else {
                                        Log.i("TAG", "buildWifiInformation: 555555");
                                        wifiInfo = new WifiInfo2();
                                        wifiInfo.setBssid(connInfo.getBSSID());
                                        wifiInfo.setConnected(true);
                                        int ipInt = connInfo.getIpAddress();
                                        // getIpAddress packs the address low byte first, so the
                                        // bytes are read from the bottom up. For example,
                                        // 0x0101A8C0 gives 192.168.1.1.
                                        String ipStr = "" + (ipInt & 255) + "." + ((ipInt >> 8) & 255) + "." + ((ipInt >> 16) & 255) + "." + ((ipInt >>> 24) & 255);
                                        wifiInfo.setIp(ipStr);
                                        wifiInfo.setLinkSpeed(connInfo.getLinkSpeed());
                                        wifiInfo.setMac(connInfo.getMacAddress());
                                        wifiInfo.setNetworkId(connInfo.getNetworkId());
                                        wifiInfo.setSecurity(wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) || wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X) || wifiConfig.wepKeys[0] != null);
                                        String SSID = connInfo.getSSID();
                                        if (SSID.startsWith("\"")) {
                                            SSID = SSID.substring(1);
                                        }

                                        if (SSID.endsWith("\"")) {
                                            SSID = StringHelper.substringRange(1, 0, SSID);
                                        }

                                        wifiInfo.setSsid(SSID);
                                        wifiInfo.setRssi(connInfo.getRssi());
                                        wifiInfo.setSignalLevel(WifiHelper.rssiToLevel(wifiInfo.getRssi()));
                                    }

                                    // Every matched entry, connected or not, ends with this scan
                                    // result's level as its RSSI and signal level, overriding the
                                    // values set in either branch above.
                                    wifiInfo.setRssi(sr.level);
                                    wifiInfo.setSignalLevel(WifiHelper.rssiToLevel(wifiInfo.getRssi()));
                                } else {
                                    wifiInfo = new WifiInfo2();
                                    wifiInfo.setBssid(sr.BSSID);
                                    wifiInfo.setConnected(false);
                                    wifiInfo.setIp("");
                                    wifiInfo.setLinkSpeed(0);
                                    wifiInfo.setMac("");
                                    // -1 is used because no saved configuration supplies a network
                                    // id.
                                    wifiInfo.setNetworkId(-1);
                                    String capabilities = sr.capabilities;
                                    boolean isSecurity;
                                    if (!TextUtils.isEmpty(capabilities)) {
                                        // The capability string is upper-cased in the English
                                        // locale so the check ignores case. For example,
                                        // [WPA2-PSK-CCMP][ESS] counts as secured and [ESS] alone
                                        // does not.
                                        capabilities = capabilities.toUpperCase(Locale.ENGLISH);
                                        isSecurity = capabilities.contains("WPA") || capabilities.contains("WEP");
                                    } else {
                                        isSecurity = false;
                                    }

                                    wifiInfo.setSecurity(isSecurity);
                                    wifiInfo.setSsid(sr.SSID);
                                    wifiInfo.setRssi(sr.level);
                                    wifiInfo.setSignalLevel(WifiHelper.rssiToLevel(wifiInfo.getRssi()));
                                }

                                // Each scan result adds one entry in scan order, so a network seen
                                // through several access points can appear more than once.
                                tempList.add(wifiInfo);
                            }

                            DiagnosticEventBridge bridge = (DiagnosticEventBridge) worker.wifiListener;
                            // The event is built here with the code set directly, and it carries
                            // the whole list as its data.
                            JavascriptEvent event = new JavascriptEvent<>();
                            event.setCode("WIFI_SCAN_RESULT");
                            event.setData(tempList);
                            event.setFrom("WifiManager");
                            bridge.dispatchEvent(event.toString());
                            // The list is cleared only after dispatchEvent has returned.
                            tempList.clear();
                        } break;
                        default:
                            // Codes other than 1 and 2 reach the base handler only when a listener
                            // exists.
                            super.handleMessage(msg);
                            break;
                    }
                }
            } break;
            case 2:
            {
                // CSV trace loading runs only for what 6536, and any other code is ignored without
                // reaching the base handler. The file is turned into one comma-joined string per
                // column and tried as header-timed rows. On failure it is re-read as inline-timed
                // rows, and the title is set last.
                if (msg.what == 6536) {
                    final CSVDataTraceActivity activity = (CSVDataTraceActivity) this.target;
                    String csvFilePath = activity.csvFilePath;
                    int line = FileUtils.ZERO;

                    String[] items;
                    // Stays null when the file is missing or reading fails, and that sends control
                    // to the inline fallback further down.
                    LinkedList<String> result = null;
                    File file = new File(csvFilePath);
                    if (file.exists()) {
                        Map<String, LinkedList<String>> csvData = new LinkedHashMap<>();
                        FileReader fr = null;
                        BufferedReader br = null;
                        try {
                            fr = new FileReader(file);
                            br = new BufferedReader(fr);
                            String content;
                            int count = 0;
                            // the first line holds the column names, every later line one value per column
                            while (!TextUtils.isEmpty((content = br.readLine()))) {
                                items = content.split(",");
                                if (count == 0) {
                                    for (int i = 0; i < items.length; i++) {
                                        // Columns are keyed by name in file order. A repeated
                                        // header name keeps a single key at its first position, so
                                        // later values are matched to keys by position among the
                                        // distinct names.
                                        csvData.put(items[i], new LinkedList<String>());
                                    }
                                } else {
                                    // The k-th key receives the row's k-th item, or N/A when that
                                    // item is empty, and a short row adds nothing to columns past
                                    // its end. For header time,rpm and rows 0,800 and 1,900, the
                                    // columns become [0,1] and [800,900].
                                    int index = 0;
                                    Iterator<String> keyIterator = csvData.keySet().iterator();
                                    while (keyIterator.hasNext()) {
                                        String keyName = keyIterator.next();
                                        LinkedList<String> linkedList = csvData.get(keyName);
                                        for (int i = 0; i < items.length; i++) {
                                            if (i == index) {
                                                linkedList.add(TextUtils.isEmpty(items[i]) ? "N/A" : items[i]);
                                            }
                                        }
                                        // Putting back an existing key leaves its position
                                        // unchanged in the LinkedHashMap, so column order holds.
                                        csvData.put(keyName, linkedList);
                                        index++;
                                    }
                                }
                                count++;
                            }
                            // Each column list gets its own name at the front. The loop stops at
                            // the first empty name, leaving that column and every later one
                            // without a name entry.
                            Iterator<String> csvKeyIterator = csvData.keySet().iterator();
                            while (csvKeyIterator.hasNext()) {
                                String keyName = csvKeyIterator.next();
                                if (TextUtils.isEmpty(keyName)) {
                                    break;
                                }
                                LinkedList<String> linkedList = csvData.get(keyName);
                                linkedList.add(0, keyName);
                            }
                            // Each column becomes one string with a comma after every element, so
                            // [time,0,1] becomes time,0,1, with a trailing comma.
                            result = new LinkedList<>();
                            Iterator<String> resultIterator = csvData.keySet().iterator();
                            while (resultIterator.hasNext()) {
                                String value = "";
                                String keyName = resultIterator.next();
                                LinkedList<String> linkedList = csvData.get(keyName);
                                Iterator<String> linkedListIterator = linkedList.iterator();
                                while (linkedListIterator.hasNext()) {
                                    String temp = linkedListIterator.next();
                                    value = value + temp + "";
                                    value = value + ",";
                                }
                                result.add(value);
                            }
                        }
                        catch (Exception e)
                        {
                            // Any read or parse error discards the partial result entirely instead
                            // of passing half a table on.
                            result = null;
                        }
                        finally {
                            // Both readers are closed and closing errors are ignored. Closing the
                            // buffered reader normally closes the file reader as well, so the
                            // second close has nothing left to do.
                            if (br != null) {
                                try {
                                    br.close();
                                } catch (IOException e) {
                                }
                            }
                            if (fr != null) {
                                try {
                                    fr.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                    try {
                        // requireNonNull turns a missing or unreadable file into an exception, so
                        // both failures take the same fallback as a header parse error.
                        Objects.requireNonNull(result);
                        CSVDataTraceActivity.parseHeaderTimedRows(activity, result);
                    }
                    catch (Exception e) {
                        try {
                            // The fallback reads the raw lines again. If it fails as well, the
                            // list is emptied, the count shows 0 and the first list view is
                            // hidden.
                            CSVDataTraceActivity.parseInlineTimedRows(activity, FileUtils.readLines(activity.csvFilePath));
                        }
                        catch (Exception e1) {
                            activity.items.clear();
                            activity.valueText.setText("0");
                            activity.firstRecycler.setVisibility(View.GONE);
                        }
                    }
                    try {
                        // Expects names like M1_log_123456.csv. The model is the text before the
                        // first underscore, and the timestamp is the text after the last one minus
                        // .csv, read as epoch milliseconds; here that gives M1 and 123456. A name
                        // without an underscore or with a non-numeric tail throws and takes the
                        // fallback, which shows the file name or, if the file is gone, the full
                        // path.
                        String fileName = activity.csvFilePath;
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                        String timeStamp = fileName.substring(fileName.lastIndexOf("_") + 1).replace(".csv", "");
                        Date date = new Date(Long.parseLong(timeStamp));
                        String formatTimeStamp = activity.dateFormat.format(date);
                        String modelName = fileName.substring(0, fileName.indexOf("_"));
                        activity.titleText.setText(modelName + "_" + formatTimeStamp);
                    }
                    catch (Exception e) {
                        file = new File(activity.csvFilePath);
                        if (file.exists()) {
                            activity.titleText.setText(file.getName());
                        } else {
                            activity.titleText.setText(activity.csvFilePath);
                        }
                    }
                }
            } break;

            case 3:
            {
                // Service worker completion on what 0. The session query runs only when the brand
                // is non-empty and equal to one fixed value, and only with a login session id. It
                // uses the culture from the user profile and the service address from the model
                // profile.
                if (msg.what == 0) {
                    ServiceResultHolder h = new ServiceResultHolder();
                    ServiceWorker w = (ServiceWorker) this.target;
                    if (!TextUtils.isEmpty(w.brand) && !"DRARONEX".equals(w.brand) && "DAIDA".equals(w.brand)) {
                        PadCloudWebServiceResult session = w.loginResult;
                        OperatingResult result;
                        if (session != null && !TextUtils.isEmpty(session.SessionID)) {
                            AppState settings = (AppState) w.settings;
                            NetPadCloudAuthService service = new NetPadCloudAuthService(settings.productInfo.getModelProfile().getCloudPadServiceUri());
                            PadCloudWebServiceParameter parameter = new PadCloudWebServiceParameter();
                            parameter.CultureInfo = settings.productInfo.getUserProfile().getCulture();
                            parameter.SessionID = session.SessionID;
                            result = service.querySession(parameter);
                        } else {
                            result = null;
                        }
                        if (result != null && result.ErrorCode == 0) {
                            Object value = result.Result;
                            if (value != null) {
                                StringServiceResult serviceResult = (StringServiceResult) value;
                            }
                        }
                    }
                    // Each listener is called even when an earlier one throws, and all of them
                    // receive the holder created at the top. The busy flag is cleared after
                    // notification and before stop().
                    for (AppCoreListener listener : (ArrayList<AppCoreListener>) w.listeners) {
                        try {
                            listener.notifyServiceResult(h);
                        } catch (Exception e) {
                        }
                    }
                    w.busy.set(false);
                    w.stop();
                } else {
                    super.handleMessage(msg);
                }
            } break;

            case 4:
            {
                // Profile sync completion follows the same pattern: notify each listener, swallow
                // its errors, clear busy, then stop.
                if (msg.what == 0) {
                    ProfileSyncManager h = (ProfileSyncManager) this.target;
                    for (AppCoreListener listener : (ArrayList<AppCoreListener>) h.listeners) {
                        try {
                            listener.onProfileSynced();
                        } catch (Exception e) {
                        }
                    }
                    h.busy.set(false);
                    h.stop();
                } else {
                    super.handleMessage(msg);
                }
            } break;

            case 5:
            {
               VersionUpdater h = (VersionUpdater) this.target;
                // UI package check on what 0. The request carries the serial number, a model, an
                // empty hardware id, the ro.product.version property and DeviceCompat's characters
                // value, and is sent to the model profile's check address.
                if (msg.what == 0) {
                    StateResult result;
                    try {
                        CheckUIParameter parameter = new CheckUIParameter();
                        Context context = h.context;
                        parameter.sno = h.settings.productInfo.getUserProfile().getSerialNo();
                        int deviceType = DeviceCompat.getDeviceMode(context);
                        // The model comes from the device itself for the Wild device type.
                        // Otherwise, one specific package id maps to a fixed model name and every
                        // other install uses the user profile's model; a null package name is
                        // treated as empty so equals cannot fail.
                        if (deviceType == DeviceCompat.DeviceType.Wild) {
                            parameter.model = DeviceCompat.getModel(context);
                        } else {
                            String appId = AppUtils.getPackageName(context);
                            if (appId == null) {
                                appId = "";
                            }
                            if (appId.equals("com.peldatix.ECUFLASH")) {
                                parameter.model = "ECUFLASH";
                            } else {
                                parameter.model = h.settings.productInfo.getUserProfile().getModel();
                            }
                        }
                        parameter.hwid = "";
                        parameter.osv = SystemProperties.get("ro.product.version");
                        parameter.characters = DeviceCompat.getCharacters(context);
                        result = new UICloudService(h.settings.productInfo.getModelProfile().getCloudCheckUIUri()).checkUI(parameter);
                    } catch (Exception e) {
                        // Any failure while building or sending the request becomes a StateResult
                        // with code 1, so listeners are still called after an error.
                        Log.e("UIPackageUpdater",
                                "Error Occurred While Processing Request!!!!!!!!!!!!!!!!!!!!\n"
                                + e.getMessage());
                        result = new StateResult<>();
                        result.code = 1;
                    }
                    for (AppCoreListener listener : (ArrayList<AppCoreListener>) h.listeners) {
                        try {
                            listener.onUIPackageChecked(result);
                        } catch (Exception e) {
                            // A throwing listener is logged and skipped, and the remaining
                            // listeners still run.
                            Log.d("PluginCore", ">>>>>>>>>>>>>>>" + e.getMessage());
                        }
                    }
                    // checking is cleared only after every listener has run, and then the updater
                    // stops.
                    h.checking.set(false);
                    h.stop();
                } else {
                    super.handleMessage(msg);
                }
            } break;

            case 6:
            {
                VmV1Runner h = (VmV1Runner) this.target;
                // Slots 7 and 8 of the saved state are overwritten with -1 and -7 before it is
                // restored, and shareUnlock is called only after the restore. msg.what is not
                // inspected, so any message on this handler does this.
                h.savedState[7] = -1;
                h.savedState[8] = -7;
                MyExport.restoreFromData(h.savedState);
                MyExport.shareUnlock();
            } break;

            case 7:
            {
                // Scan timeout, so any message on this handler ends the scan. retriesLeft is
                // zeroed first, and the low-level stop runs only when a notifier is set.
                Log.d("DummyVMVinScaner", "vin scan timeout,vm will stop.");
                DummyVinScanPackage h = (DummyVinScanPackage) this.target;
                h.retriesLeft = 0;
                if (h.notifier != null) {
                    VinScanner.stopLow();
                }
            } break;

            case 8:
            {
                // Callback messages. What 0 restores lastData the same way as type 6, 1 handles a
                // NativeMessage, 2 runs a named command from the bundle and 3 requests a stop;
                // other codes are ignored.
                DummyVmV1Callback h = (DummyVmV1Callback) this.target;
                switch (msg.what) {
                    case 0: {
                        h.lastData[7] = -1;
                        h.lastData[8] = -7;
                        MyExport.restoreFromData(h.lastData);
                        MyExport.shareUnlock();
                    } break;
                    case 1: {
                        NativeMessage message = (NativeMessage) msg.obj;
                        DummyVmV1Callback.handleLegacyMessage(message);
                        // The message is recycled only after the handler has finished with it, so
                        // no other code may keep a reference to it afterwards.
                        message.recycle();
                    } break;
                    case 2: {
                        BaseBundle bundle = msg.getData();
                        // A missing bundle entry makes getString return null, and that null is
                        // passed on to handleCommand.
                        String paramName = bundle.getString("name");
                        String paramVal = bundle.getString("parameter");
                        h.handleCommand(paramName, paramVal);
                    } break;
                    case 3: {
                        // msg.obj must be a Boolean. The acknowledgement flag is raised after
                        // requestStop returns, so a thread waiting on it sees the stop already
                        // requested.
                        h.requestStop((Boolean) msg.obj);
                        if (h.ackReceived != null) {
                            h.ackReceived.set(true);
                        }
                    } break;
                }
            } break;
            case 10:
            {
                this.updateProgressView(msg);
            } break;
            case 11:
            {
                // The holder is held weakly. Once it is collected, every message is dropped, and
                // so are all messages while it has no listener.
                WeakReference<BluetoothHolder> h = (WeakReference<BluetoothHolder>) this.target;
                BluetoothHolder holder = h.get();
                if (holder != null) {
                    BluetoothBridge listener = holder.listener;
                    if (listener != null) {
                        int state;
                        switch (msg.what) {
                            case 0: {
                                // msg.obj must be the found BluetoothDevice. Its name and address
                                // are sent with errorCode 0 as a BLUETOOTH_DEVICE event.
                                BluetoothDevice device = (BluetoothDevice) msg.obj;
                                DiagnosticEventBridge bridge = (DiagnosticEventBridge) listener;
                                JavascriptEvent event = new JavascriptEvent<>();
                                JavascriptEvent.BluetoothDeviceScanResult result = new JavascriptEvent.BluetoothDeviceScanResult();
                                result.setName(device.getName());
                                result.setMac(device.getAddress());
                                result.errorCode = 0;
                                event.setData(result);
                                event.setCode("BLUETOOTH_DEVICE");
                                event.setFrom("startScanBluetoothDevices");
                                bridge.dispatchEvent(event.toString());
                                break;
                            }
                            case 1:
                                state = msg.arg1;
                                // Every bond state but BOND_BONDED reports false.
                                boolean status = state != BluetoothDevice.BOND_NONE && state == BluetoothDevice.BOND_BONDED;
                                ((DiagnosticEventBridge) listener).onBondStateChanged(status);
                                break;
                            case 2:
                                state = msg.arg1;
                                // Only STATE_OFF is acted on: it sends an error event with errorCode
                                // 1 and empty name and MAC, then releases the holder. The release
                                // comes last so the event still reaches the listener.
                                if (state == BluetoothAdapter.STATE_OFF) {
                                    DiagnosticEventBridge bridge = (DiagnosticEventBridge) listener;
                                    JavascriptEvent event = new JavascriptEvent<>();
                                    JavascriptEvent.BluetoothDeviceScanResult result = new JavascriptEvent.BluetoothDeviceScanResult();
                                    result.setName("");
                                    result.setMac("");
                                    result.errorCode = 1;
                                    event.setData(result);
                                    event.setCode("BLUETOOTH_DEVICE");
                                    event.setFrom("startScanBluetoothDevices");
                                    bridge.dispatchEvent(event.toString());
                                    holder.release();
                                }
                                break;
                        }
                    }
                }

            } break;
            case 12:
            {
                // DFU progress. Codes 1 to 4 are passed on as the state number together with
                // msg.obj.
                BaseDfuAdapter host = (BaseDfuAdapter)this.target;
                switch (msg.what) {
                    case 1:{
                        BaseDfuAdapter.dispatchState(host, 1, msg.obj);
                    }break;
                    case 2:{
                        BaseDfuAdapter.dispatchState(host, 2, msg.obj);
                    }break;
                    case 3:{
                        BaseDfuAdapter.dispatchState(host, 3, msg.obj);
                    }break;
                    case 4:{
                        BaseDfuAdapter.dispatchState(host, 4, msg.obj);
                    }break;
                    default:break;
                }
                // Every message, known or not, also reaches the base handler after the dispatch
                // above.
                super.handleMessage(msg);
            } break;
            default:
            {
                switch (msg.what) {
                    case 400: {
                        // What 400 starts a capture. When the screenshot has a handler, the page's
                        // scroll bars switch to inside-overlay and a progress dialog is shown with
                        // no title or message; the 100 and 200 paths later dismiss it.
                        LongScreenshot screenshot = (LongScreenshot) this.target;
                        if (screenshot.handler != null) {
                            ExportState host = (ExportState) screenshot.handler.host;
                            // The progress dialog is shown before the scroll-bar update.
                            host.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                            host.progressDialog = ProgressDialog.show(host.webView.getContext(), null, null);
                        }
                        LongScreenshot.updateScrollBar((LongScreenshot) this.target, msg.what);
                        break;
                    }
                    case 300: {
                        LongScreenshot screenshot = (LongScreenshot) this.target;
                        // arg1 is the height to scroll through. A positive value animates from 0
                        // to that height linearly over 500 ms; the update listener gets the
                        // starting scroll position and the animator listener does the capture.
                        // Zero or less captures what is on screen now.
                        int contentHeight = msg.arg1;
                        int currentScrollY = screenshot.webView.getScrollY();
                        if (contentHeight > 0) {
                            ValueAnimator scrollAnimator = ValueAnimator.ofInt(new int[]{0, contentHeight});
                            scrollAnimator.setInterpolator(new LinearInterpolator());
                            scrollAnimator.setDuration(500L);
                            scrollAnimator.addUpdateListener(new ScrollUpdateListener(screenshot, currentScrollY));
                            scrollAnimator.addListener(new CaptureAnimatorListener(screenshot));
                            scrollAnimator.start();
                        } else {
                            // capture the visible part and wake the waiting capture task
                            synchronized (LongScreenshot.LOCK) {
                                LongScreenshot owner = screenshot;
                                View view = owner.webView;
                                Bitmap bitmap = null;
                                if (view != null) {
                                    view.setDrawingCacheEnabled(true);
                                    Bitmap drawingCache = view.getDrawingCache();
                                    // 18 pixels are cut from each side, so a 1080-pixel-wide cache
                                    // yields a 1044-pixel bitmap starting at x 18. The drawing
                                    // cache is switched off again right after the copy.
                                    bitmap = Bitmap.createBitmap(drawingCache, 18, 0,
                                            drawingCache.getWidth() - 36, drawingCache.getHeight());
                                    view.setDrawingCacheEnabled(false);
                                }
                                // bitmap stays null when there is no view, and the waiting thread
                                // is still notified, so it must accept a null result. notify needs
                                // the LOCK monitor, which is why it runs inside the synchronized
                                // block.
                                owner.bitmap = bitmap;
                                Log.d("s1.d", "\u4e3b\u7ebf\u7a0b\u6eda\u52a8\u622a\u56fe\u5b8c\u6bd5,\u73af\u5883LongScreenshotRunabable\u7ee7\u7eed\u5de5\u4f5c");
                                LongScreenshot.LOCK.notify();
                            }
                        }

                        break;
                    }
                    case 200: {
                        String absolutePath = (String) msg.obj;

                        // What 200 is the failure path. It restores the scroll-bar style, reports
                        // a failed PDF and closes the dialog opened by 400.
                        if (((LongScreenshot) this.target).handler != null) {
                            ExportState host = (ExportState) ((LongScreenshot) this.target).handler.host;
                            host.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                            ((DiagnosticEventBridge) host.tempHolder).sendPrintPdfFailed();
                            host.progressDialog.dismiss();
                        }

                        LongScreenshot.updateScrollBar((LongScreenshot) this.target, msg.what);
                        break;
                    }
                    case 100: {
                        Bitmap bitmap = (Bitmap) msg.obj;
                        if (((LongScreenshot) this.target).handler != null) {
                            ExportState host = (ExportState) ((LongScreenshot) this.target).handler.host;
                            // The PDF is written to host.currentPath itself: its parent directory
                            // is created when missing, and the file name is reused inside it.
                            File imagePath = new File(host.currentPath);
                            String imageName = imagePath.getParent();
                            String fileName = imagePath.getName();
                            List<Bitmap> bitmapList = new ArrayList<>();
                            bitmapList.add(bitmap);
                            File output = new File(imageName);
                            if (!output.exists()) {
                                output.mkdirs();
                            }
                            PdfDocument document = new PdfDocument();
                            PrintAttributes.MediaSize a4Size = PrintAttributes.MediaSize.ISO_A4;
                            // A4 width in PDF points (1/72 inch)
                            int width = a4Size.getWidthMils() * 72 / 1000;
                            // With A4 about 8.27 inches wide, the width is 595 points. The bitmap
                            // is scaled to that width and the page height follows, so 1080 by 4000
                            // pixels gives a scale of about 0.551 and a page 2203 points tall, all
                            // on a single page.
                            float scale = (float) width / (float) (bitmapList.get(0)).getWidth();
                            int height = (int) (scale * (float) (bitmapList.get(0)).getHeight());
                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);

                            Paint pxSize = new Paint(Paint.ANTI_ALIAS_FLAG);

                            // Each bitmap gets its own page numbered by its index. It is recycled
                            // right after drawing, so the sender's bitmap is unusable once this
                            // message is handled.
                            for (int i = 0; i < bitmapList.size(); ++i) {
                                PdfDocument.PageInfo pageInfo = (new PdfDocument.PageInfo.Builder(width, height, i)).create();
                                PdfDocument.Page page = document.startPage(pageInfo);
                                Canvas canvas = page.getCanvas();
                                canvas.drawBitmap((bitmapList.get(i)), matrix, pxSize);
                                document.finishPage(page);
                                (bitmapList.get(i)).recycle();
                            }
                            FileOutputStream fos = null;
                            boolean written = false;
                            try {
                                File filePdf = new File(imageName, fileName);
                                fos = new FileOutputStream(filePdf);
                                document.writeTo(fos);
                                // written becomes true only after writeTo returns, so any
                                // exception leaves it false.
                                written = true;
                            } catch (FileNotFoundException fileNotFoundException) {
                                fileNotFoundException.printStackTrace();
                            } catch (IOException iOException) {
                                iOException.printStackTrace();
                            } finally {
                                // The document is closed before the stream. Write errors are
                                // printed, and the failure event below is sent instead of success.
                                document.close();
                                if (fos != null)
                                    try {
                                        fos.close();
                                    } catch (IOException iOException) {
                                        iOException.printStackTrace();
                                    }
                            }
                            // The dialog is dismissed before success or failure is reported. The
                            // success event carries the directory and file name joined by the
                            // platform separator.
                            host.progressDialog.dismiss();
                            if (written) {
                                ((DiagnosticEventBridge) host.tempHolder).sendPrintPdfSuccess(StringHelper.appendStringString(StringHelper.newBuilderFrom(imageName), File.separator, fileName));
                            } else {
                                ((DiagnosticEventBridge) host.tempHolder).sendPrintPdfFailed();
                            }
                            host.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        }
                        // updateScrollBar runs with this code for 100, as for 200 and 400, even
                        // when the screenshot has no handler.
                        LongScreenshot.updateScrollBar((LongScreenshot) this.target, msg.what);
                        Log.d("s1.d", "------------ finish screenshot ------------");
                        break;
                    }
                    // Unknown codes on this path are ignored, and the base handler is not called.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Main constructor: binds to the given looper and sets both type and target at once, so no
     * later assignment is needed.
     */
    public MessageHandler(Object target, Looper looper, int type) {
        super(looper);
        this.type = type;
        this.target = target;
    }

    /**
     * Binds to the calling thread's Looper through the no-argument Handler constructor, so it must
     * run on a thread that has one. Type 0 selects the playback branch.
     */
    public MessageHandler(DataStreamPlayer player) {
        super();
        this.type = 0;
        this.target = player;
    }

    /**
     * Type 11, with the holder wrapped weakly so that this handler and its queued messages do not
     * keep the holder alive.
     */
    public MessageHandler(Looper looper, BluetoothHolder holder) {
        super(looper);
        this.type = 11;
        this.target = new WeakReference<>(holder);
    }

}
