/*
 * Answers diagnostic requests that arrive as FilePacket objects, in one of three modes fixed at
 * construction. Mode 0 decodes a one-byte command from the request body and normally replies at
 * once with device, version or feature data. Mode 1 turns the request into a ListMessage shown to
 * the user, and mode 2 or higher turns it into a MenuMessage; both keep the request in
 * pendingResponse until onUserInput writes the user's answer back through the controller buffer.
 * The result field is shared between handleMessage and onUserInput, and what it holds depends on
 * the mode. onStart and onStop prepare and clear that state for mode 1.
 */
package com.draronex.appcore.diagnosis;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.bpic.BpicManager;
import com.draronex.appcore.diagnosis.message.ListMessage;
import com.draronex.appcore.diagnosis.message.MenuMessage;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.DateFormatter;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.PatternUtils;
import com.draronex.diagnostic.framework.SettingsDispatcher;
import com.draronex.diagnostic.framework.SystemProperties;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.settings.AdasProfile;
import com.draronex.settings.DecouplingProfileManager;
import app.comm.channel.FilePacket;
import app.comm.channel.VciManager;
import app.pelnezo.DavmClient;
import flags.DiagnosisFlags;
import vci.detect.VciChannel;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public final class DiagnosticCommandHandler extends BaseProcessor {
    /**
     * Shared by every instance because it is static. A value of 0 or more replaces defaultValue in
     * the mode 0 command 0 reply; the default of -1 means defaultValue is used.
     */
    public static int overrideValue = -1;
    public static int defaultValue = 0;
    /**
     * The request kept between handleMessage and onUserInput so the reply can reuse its header. It
     * is set by commands 2 and 12 in mode 0 and by every request in the other modes.
     */
    public FilePacket pendingResponse;
    /**
     * Holds the reply text in mode 0, the ListMessage in mode 1 and an ArrayList of menu entries
     * in every other mode. The casts in handleMessage and onUserInput rely on this, so the object
     * must match the mode.
     */
    public Serializable result;
    public final int mode;

    public DiagnosticCommandHandler(DiagnosisController controller, int id, int mode) {
        super(controller, id);
        this.mode = mode;
    }

    /**
     * Collects device, app, UI, VCI, OS and package details into a map and serialises it with
     * fastjson. It is used as the mode 0 command 16 reply.
     */
    public String buildVersionInfo() {
        // Points the shared dispatcher at the "Version" preferences file before vciType and
        // vciVersion are read below, so both reads use that file.
        SettingsDispatcher.getInstance().prefsName = "Version";
        SettingsDispatcher settingsDispatcher = SettingsDispatcher.instance;
        HashMap hashMap = new HashMap();
        DiagnosisController diagnosisController = this.context;
        hashMap.put("DeviceName", DeviceCompat.getModel(diagnosisController.context));
        hashMap.put("DeviceSN", DeviceCompat.getSerialNo(diagnosisController.context));
        hashMap.put("AppVersion", AppUtils.getVersionName(diagnosisController.context));
        hashMap.put("AppVersionCode", String.valueOf(AppUtils.getVersionCode(diagnosisController.context)));
        hashMap.put("UiVersion", diagnosisController.settings.getUiPackage().getVersionName());
        String vciType = settingsDispatcher.getString2("vciType");
        StringBuilder sb = new StringBuilder();
        // Only a non-empty type gets the hex marker, so a stored "1A" becomes "0x1A" and an empty
        // value stays empty.
        sb.append(TextUtils.isEmpty(vciType) ? "" : "0x");
        sb.append(vciType);
        hashMap.put("VciType", sb.toString());
        // Reads straight from the preferences file named above. A missing key gives "-1".
        hashMap.put("VciVersion", String.valueOf(((Context) settingsDispatcher.context).getSharedPreferences((String) settingsDispatcher.prefsName, Context.MODE_PRIVATE).getInt("vciVersion", -1)));
        hashMap.put("OSVersion", SystemProperties.get("ro.product.version"));
        DiagnosticPackageInfo diagnosticPackageInfo = diagnosisController.packageInfo;
        // The package fields are left out of the JSON, rather than set to null, when no diagnostic
        // package is loaded.
        if (diagnosticPackageInfo != null) {
            hashMap.put("PkgName", diagnosticPackageInfo.getApplicationId());
            hashMap.put("PkgVersion", diagnosisController.packageInfo.getVersionName());
        }
        return JSON.toJSONString(hashMap);
    }

    private final void onEnterState(int i) {
    }

    private final void onExitState(int i) {
    }

    private final void onRetry(int i) {
    }

    private final void onTimeout(int i) {
    }

    @Override
    public final void onStart(int i) {
        // Only mode 1 needs setup. A ListMessage is created if absent because handleMessage and
        // onUserInput cast result to ListMessage without a null check.
        int mode = this.mode;
        if (mode != 0) {
            if (mode != 1) {
                return;
            }
            this.pendingResponse = null;
            if (((ListMessage) this.result) == null) {
                this.result = new ListMessage();
            }
        }
    }

    @Override
    public final void onStop(int i) {
        // Mode 1 drops both the list and the held request so a stale selection cannot be answered
        // after the handler stops.
        int mode = this.mode;
        if (mode != 0) {
            if (mode != 1) {
                return;
            }
            this.result = null;
            this.pendingResponse = null;
        }
    }

    @Override
    public final void handleDummyMessage(DavmClient davmClient, FilePacket diagRequest, DummyDAVMNotification dummyDAVMNotification) {
    	// Every branch forwards the same request with a null client and notification. This works
    	// because handleMessage never reads either argument.
    	switch(this.mode) {
    		case 0: handleMessage(null, diagRequest, null); break;
    		case 1: handleMessage(null, diagRequest, null); break;
    		default: handleMessage(null, diagRequest, null);
    	}
    }

    @Override
    public final void handleMessage(DAVMServiceClient client, FilePacket diagRequest, DAVMNotification notification) {
        boolean beforeCutoff;
        DiagnosisController diagnosisController = this.context;
        switch (this.mode) {
            case 0: {
                // Marks the reply as the normal answer. Command 16 and unknown commands overwrite
                // this value further down.
                diagRequest.getHeader().getFixedHeader().setSelectedIndex(65530);
                ByteReader byteReader = new ByteReader();
                byte[] body = diagRequest.getBody();
                int bodyIndex = diagRequest.getBodyIndex();
                byteReader.data = body;
                byteReader.position = bodyIndex;
                try {
                    // The body starts with a command byte and a second byte that is skipped. Next
                    // comes a byte array, which later becomes the length-prefixed part of most
                    // replies, and then a string that is read and discarded.
                    byte readByte = byteReader.readByte();
                    byteReader.readByte();
                    byte[] readBytes = byteReader.readBytes();
                    byteReader.readString("UTF-8");
                    // Clearing result matters because the reply builder below sends a prefix plus
                    // a single zero byte whenever result is empty.
                    this.result = "";
                    byte flag = 1;
                    byte[] payload = null;
                    switch (readByte) {
                        case 0:
                            // The cast keeps the low eight bits. With overrideValue -1 and
                            // defaultValue 0 the payload is {0, 1, 0, 0}, and with overrideValue
                            // 300 it is {0, 1, 44, 44}.
                            byte level = overrideValue >= 0 ? (byte) overrideValue : (byte) defaultValue;
                            payload = new byte[]{0, 1, level, level};
                            break;
                        case 1:
                            // Uses the package suffix in one device mode and the model name
                            // otherwise. Three exact model strings are then renamed, and the rest
                            // are upper-cased unless they contain "G2"; for example "abc" becomes
                            // "ABC".
                            if (DeviceCompat.getDeviceMode(diagnosisController.context) == DeviceCompat.DeviceType.Wild) {
                                this.result = DeviceCompat.getPackageSuffix(diagnosisController.context);
                            } else {
                                this.result = DeviceCompat.getModel(diagnosisController.context);
                            }
                            if ("EDU91".equals((String) this.result)) {
                                this.result = "E2";
                            }
                            if ("H6 Pro II".equals((String) this.result)) {
                                this.result = "H6Pro";
                            }
                            if ("H6ProMaster II".equals((String) this.result)) {
                                this.result = "H6ProMaster";
                            }
                            if (!((String) this.result).contains("G2")) {
                                this.result = ((String) this.result).toUpperCase(Locale.ENGLISH);
                            }
                            break;
                        case 2:
                        case 12:
                            // Commands 2 and 12 get no immediate reply. The UI is sent code 100
                            // with an empty body, and the request is kept until onUserInput
                            // receives key 100 in mode 0 and sends the text the user entered.
                            this.context.message.setBody("");
                            this.context.message.setCode(100);
                            this.context.flushMessage();
                            this.pendingResponse = diagRequest;
                            return;
                        case 3:
                            this.result = this.context.packageInfo.getVersionName();
                            break;
                        case 4:
                            // Replies "0" only when the profile supports this check, the model
                            // matches a fixed prefix, and the login creation time is earlier than
                            // a fixed cutoff timestamp. In every other case the reply is "1".
                            Boolean supportKC501 = diagnosisController.settings.getModelProfile().getSupportKC501();
                            if (supportKC501 != null && supportKC501) {
                                boolean startsWith = DeviceCompat.getModel(diagnosisController.context).toUpperCase(Locale.ENGLISH).startsWith("I80PAD");
                                OperatingResult loginResult = diagnosisController.core.packageUpdater.result;
                                // The current time stands in when there is no login result or
                                // creation time, and it is compared with the cutoff instead.
                                Date date = new Date();
                                if (!(loginResult == null || loginResult.Result == null || ((LoginServiceResult) loginResult.Result).CreateTime == null)) {
                                    date = ((LoginServiceResult) loginResult.Result).CreateTime;
                                }
                                if (!startsWith || date.compareTo(DateFormatter.createFormat("yyyy-MM-dd HH:mm:ss").parse("2019-04-30 00:00:01")) >= 0) {
                                    beforeCutoff = false;
                                } else {
                                    beforeCutoff = true;
                                }
                                if (beforeCutoff) {
                                    this.result = "0";
                                    break;
                                } else {
                                    this.result = "1";
                                    break;
                                }
                            } else {
                                this.result = "1";
                                break;
                            }
                        case 5:
                            // Replaces the wire bytes with one status byte: -1 when there is no
                            // VCI manager, 1 when the current channel type is 1 or 8, otherwise 0.
                            // Since result stays empty, the reply is that prefixed byte followed
                            // by a zero byte.
                            readBytes = new byte[1];
                            VciManager vciManager = diagnosisController.vciManager;
                            if (vciManager == null) {
                                readBytes[0] = -1;
                                break;
                            }
                            VciChannel connection = vciManager.currentDevice;
                            if (connection != null && (connection.type == 1 || connection.type == 8)) {
                                readBytes[0] = 1;
                            } else {
                                readBytes[0] = 0;
                            }
                            break;
                        case 6:
                            // Sends a single activation byte, which is 0 when no ADAS profile
                            // exists.
                            AdasProfile adasProfile = diagnosisController.core.adasManager.getAdasProfile();
                            if (adasProfile == null) {
                                payload = new byte[]{0};
                                break;
                            } else {
                                payload = new byte[]{(byte) (adasProfile.isActivate() ? 1 : 0)};
                                break;
                            }
                        case 7:
                            payload = new byte[]{(byte) diagnosisController.core.config.channelMode};
                            break;
                        case 8:
                            Boolean supportNewStream = diagnosisController.settings.getModelProfile().getSupportNewStream();
                            // A null profile value counts as unsupported, so the byte is 0 unless
                            // the flag is explicitly true.
                            if (supportNewStream == null || !supportNewStream.booleanValue()) {
                                flag = 0;
                            }
                            payload = new byte[]{flag};
                            break;
                        case 9:
                            this.result = "" + AppUtils.getVersionCode(diagnosisController.context);
                            break;
                        case 13:
                            boolean supported = true;
                            // Reads a 16-bit feature id. Id 10 depends on the profile flag, the
                            // five listed ids are always supported, and 65519 and 65530 are
                            // supported only when isAnyscanDevice is true; otherwise they fall
                            // through into the unsupported default.
                            switch (byteReader.readUnsignedShort()) {
                                case 10:
                                    Boolean supportNativeStream = diagnosisController.settings.getModelProfile().getSupportNativeStream();
                                    if (supportNativeStream == null || !supportNativeStream.booleanValue()) {
                                        supported = false;
                                        break;
                                    }
                                    break;
                                case 44:
                                case 47:
                                case 48:
                                case 65516:
                                case 65535:
                                    break;
                                case 65519:
                                case 65530:
                                    if (AppUtils.isAnyscanDevice()) {
                                        break;
                                    }
                                default:
                                    supported = false;
                                    break;
                            }
                            payload = new byte[]{(byte) (supported ? 1 : 0)};
                            break;
                        case 14:
                            // Reads a 16-bit count followed by that many UTF-8 strings. The
                            // support bytes for them replace the wire byte array, so the reply is
                            // that array with its length prefix.
                            int textCount = byteReader.readUnsignedShort();
                            String[] texts = new String[textCount];
                            for (int i = 0; i < textCount; i++) {
                                texts[i] = byteReader.readString("UTF-8");
                            }
                            readBytes = DecouplingProfileManager.getFunctionSupport(diagnosisController.settings.getUserProfile().getCulture(), texts);
                            break;
                        case 16:
                            this.result = buildVersionInfo();
                            // The JSON built by buildVersionInfo goes out without the prefix, and
                            // with selected index 1 instead of 65530.
                            diagRequest.getHeader().getFixedHeader().setSelectedIndex(1);
                            break;
                        case 17:
                            Boolean supportNewReport = diagnosisController.settings.getModelProfile().getSupportNewReport();
                            if (supportNewReport == null || !supportNewReport.booleanValue()) {
                                flag = 0;
                            }
                            payload = new byte[]{flag};
                            break;
                        case 18:
                            break;
                        case 19:
                            this.result = SystemProperties.get("ro.product.version");
                            break;
                        case 21:
                            this.result = SystemProperties.get("ro.build.display.id");
                            break;
                        case 23:
                            try {
                                payload = new byte[]{(byte) (diagnosisController.core.config.featureEnabled ? 1 : 0)};
                                break;
                            } catch (Exception e) {
                                payload = new byte[]{0};
                                break;
                            }
                        case 24:
                            this.result = DeviceCompat.getDeviceMode(diagnosisController.context) == DeviceCompat.DeviceType.Wild
                                    ? DeviceCompat.getPackageSuffix(diagnosisController.context)
                                    : DeviceCompat.getModel(diagnosisController.context);
                            break;
                        default:
                            // Unknown commands still get a reply: the original wire byte array
                            // with its prefix and a zero byte, marked with selected index 0.
                            diagRequest.getHeader().getFixedHeader().setSelectedIndex(0);
                            break;
                    }
                    // The listed commands reply with the raw payload built above. Command 18
                    // leaves payload null. Every other command replies with the prefixed byte
                    // array followed by the encoded result text.
                    if (!(readByte == 0 || 6 == readByte || 7 == readByte || 8 == readByte || 13 == readByte || 17 == readByte || 18 == readByte || 23 == readByte)) {
                        byte[] prefix = ByteUtils.withLengthPrefix(readBytes);
                        if (!TextUtils.isEmpty((String) this.result)) {
                            byte[] text = ByteUtils.toNullTerminatedBytes((String) this.result);
                            payload = new byte[text.length];
                            int offset = 0;
                            // For commands 12, 16 and 21 the payload is only the text. Otherwise
                            // the prefix bytes are copied first and the text starts at offset
                            // prefix.length.
                            if (!(readByte == 12 || readByte == 16 || readByte == 21)) {
                                payload = new byte[(prefix.length + text.length)];
                                System.arraycopy(prefix, 0, payload, 0, prefix.length);
                                offset = prefix.length;
                            }
                            System.arraycopy(text, 0, payload, offset, text.length);
                        } else {
                            // An empty result still gets one trailing zero byte after the prefix,
                            // so the receiver always finds a terminator.
                            payload = new byte[(prefix.length + 1)];
                            System.arraycopy(prefix, 0, payload, 0, prefix.length);
                            payload[prefix.length] = 0;
                        }
                    }
                    diagRequest.setBody(payload);
                    this.sendMessage(diagRequest);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            case 1: {
                this.pendingResponse = diagRequest;
                ((ListMessage) this.result).title = diagRequest.getHeader().getTitle();
                // The item count comes from the fixed header, not from the body, and sizes the
                // array before the strings are read.
                int count = diagRequest.getHeader().getFixedHeader().getItemCount();
                ((ListMessage) this.result).items = new String[count];
                ByteReader byteReader = new ByteReader();
                byte[] body = diagRequest.getBody();
                int bodyIndex = diagRequest.getBodyIndex();
                byteReader.data = body;
                byteReader.position = bodyIndex;
                for (int i = 0; i < count; i++) {
                    try {
                        ((ListMessage) this.result).items[i] = byteReader.readString("UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ((ListMessage) this.result).maxSelectedNum = byteReader.readUnsignedShort();
                String json = JSON.toJSONString(this.result);
                this.context.message.setBody(json);
                this.context.message.setCode(13);
                this.context.flushMessage();
                return;
            }
            default: {
                this.pendingResponse = diagRequest;
                // Report info is prepared before the menu is built from the request.
                this.context.prepareReportInfo();
                int count = diagRequest.getHeader().getFixedHeader().getItemCount();
                MenuMessage menuMessage = new MenuMessage();
                menuMessage.title = diagRequest.getHeader().getTitle();
                String selectedCulture = this.context.packageInfo.getSelectedCulture();
                Locale locale = Locale.ENGLISH;
                // The title check runs only when the selected culture contains "cn" or "zh",
                // ignoring case.
                if (selectedCulture.toLowerCase(locale).contains("cn") || selectedCulture.toLowerCase(locale).contains("zh")) {
                    String title = menuMessage.title;
                    Pattern pattern = PatternUtils.pattern;
                    // Whitespace and Unicode punctuation are removed first, so only the remaining
                    // non-letter, non-digit characters are counted below.
                    char[] chars = Pattern.compile("\\s*|\t*|\r*|\n*").matcher(title).replaceAll("")
                            .replaceAll("\\p{P}", "").trim().toCharArray();
                    float foreignCount = 0.0f;
                    float symbolCount = 0.0f;
                    for (int i = 0; i < chars.length; i++) {
                        char ch = chars[i];
                        // CJK ideographs count as letters, so they never reach this block test.
                        // Only symbols are counted, and those outside the listed CJK and
                        // punctuation blocks also count as foreign.
                        if (!Character.isLetterOrDigit(ch)) {
                            Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
                            if (block != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                                    && block != Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                                    && block != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                                    && block != Character.UnicodeBlock.GENERAL_PUNCTUATION
                                    && block != Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                                    && block != Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
                                foreignCount += 1.0f;
                            }
                            symbolCount += 1.0f;
                        }
                    }
                    // Too many symbols outside the CJK blocks: use the package text as title instead
                    if (foreignCount / symbolCount > 0.4) {
                        menuMessage.title = this.context.packageInfo.getText();
                    }
                }
                ArrayList items = (ArrayList) this.result;
                // The list is cleared and refilled for each menu, so onUserInput always indexes
                // the entries of the latest menu.
                items.clear();
                ByteReader byteReader = new ByteReader();
                byte[] body = diagRequest.getBody();
                int bodyIndex = diagRequest.getBodyIndex();
                byteReader.data = body;
                byteReader.position = bodyIndex;
                for (int i = 0; i < count; i++) {
                    try {
                        String readString = byteReader.readString("UTF-8");
                        // Empty entries are dropped, so positions in the result list can differ
                        // from positions on the wire. onUserInput treats input.key as an index
                        // into this list.
                        if (!TextUtils.isEmpty(readString)) {
                            // A marker is only kept when a '#' comes before the first '>' after
                            // the first '<'. The id is the text from that '#' to the '>', cut at
                            // any further '#'. The marker stays only if the id is non-empty and
                            // the BpicManager knows it; for example, "Speed<x#A1>" stays whole
                            // when A1 is known and becomes "Speed" when it is not. Every other
                            // case keeps only the text before '<'.
                            if (readString.contains("<") && readString.contains(">")) {
                                int tagStart = readString.indexOf("<");
                                int hashAt = readString.indexOf("#", tagStart);
                                if (hashAt >= 0 && hashAt < readString.indexOf(">", tagStart)) {
                                    String tag = readString.substring(readString.indexOf("<"));
                                    String valueId = tag.substring(tag.indexOf("#") + 1, tag.indexOf(">"));
                                    if (valueId.contains("#")) {
                                        valueId = valueId.substring(0, valueId.indexOf("#"));
                                    }
                                    if (TextUtils.isEmpty(valueId)) {
                                        readString = readString.substring(0, readString.indexOf("<"));
                                    } else {
                                        BpicManager bpicManager = this.context.core.bpicManager;
                                        if (bpicManager != null) {
                                            if (!bpicManager.hasValueId(valueId)) {
                                                readString = readString.substring(0, readString.indexOf("<"));
                                            }
                                        } else {
                                            readString = readString.substring(0, readString.indexOf("<"));
                                        }
                                    }
                                } else {
                                    readString = readString.substring(0, readString.indexOf("<"));
                                }
                            }
                            items.add(readString);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Only the kept entries are sent, in their filtered order.
                menuMessage.items = (String[]) items.toArray(new String[items.size()]);
                String json = JSON.toJSONString(menuMessage);
                if (!TextUtils.isEmpty(json)) {
                    json = json.replaceAll("\\\\n", "\\n");
                }
                diagnosisController.message.setBody(json);
                diagnosisController.message.setCode(1);
                diagnosisController.flushMessage();
                // The JSON has already been built and sent, so clearing the title does not change
                // what the UI received.
                menuMessage.title = null;
                return;
            }
        }
    }

    @Override
    public final boolean onUserInput(UserInput input) {
        // In mode 1 this counts the positive selections and is written as the first 16-bit value
        // of the reply.
        int i = 0;
        DiagnosisController diagnosisController = this.context;
        // The status sent when mode 1 receives no selections. Any non-empty selection replaces it
        // with the input key.
        int statusCode = 65532;
        switch (this.mode) {
            case 0: {
                // Mode 0 only answers key 100, which matches the code 100 prompt sent for commands
                // 2 and 12. Other keys are left unhandled by returning false.
                if (input.key != 100) {
                    return false;
                }
                byte[] encoded = new byte[0];
                try {
                    // If encoding fails, the empty array is kept and the held request is sent with
                    // an empty body.
                    encoded = ByteUtils.toNullTerminatedBytes(input.values[0]);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                byte[] copy = new byte[encoded.length];
                System.arraycopy(encoded, 0, copy, 0, encoded.length);
                this.pendingResponse.setBody(copy);
                DiagnosisUtils.setStatus(this.pendingResponse, 65530);
                this.sendMessage(this.pendingResponse);
                return true;
            }
            case 1: {
                int code = input.key;
                // A negative key is treated as handled but sends nothing, so the held request
                // stays unanswered.
                if (code < 0) {
                    return true;
                }
                int[] selections = input.parseIntValues();
                // With no selections, a zero for every list item is written and the count stays 0,
                // and the status keeps its default.
                if (selections == null || selections.length == 0) {
                    int length = ((ListMessage) this.result).items.length;
                    selections = new int[length];
                    for (int j = 0; j < length; j++) {
                        selections[j] = 0;
                    }
                } else {
                    int length = selections.length;
                    for (int j = 0; j < length; j++) {
                        if (selections[j] > 0) {
                            i++;
                        }
                    }
                    // The key becomes the status only when at least one selection was parsed.
                    statusCode = code;
                }
                DiagnosisUtils.setStatus(this.pendingResponse, statusCode);
                // The reply is the held request's header, then the selected count, then one 16-bit
                // value per item.
                this.pendingResponse.getHeader().writeTo(diagnosisController.buffer);
                diagnosisController.buffer.writeShort(i);
                int order = 1;
                // Positive selections are renumbered 1, 2, 3 in list order, and zeros stay zero.
                // For example {0, 5, 0, 2} is written as count 2 followed by {0, 1, 0, 2}.
                for (int j = 0; j < selections.length; j++) {
                    if (selections[j] > 0) {
                        selections[j] = order;
                        order++;
                    }
                    diagnosisController.buffer.writeShort(selections[j]);
                }
                // The parameter is time-stamped before the buffer is sent, in both mode 1 and the
                // menu modes.
                DiagnosisUtils.stampTime(diagnosisController.parameter);
                DiagnosisUtils.sendContent(diagnosisController.buffer, diagnosisController.parameter, this.context);
                return true;
            }
            default: {
                ArrayList items = (ArrayList) this.result;
                int size = items.size();
                int index = input.key;
                if (index >= 0 && size > index) {
                    String selected = (String) items.get(index);
                    boolean previousState = DiagnosisFlags.enabled;
                }
                if (input.key == 65532) {
                    boolean previousState = DiagnosisFlags.enabled;
                }
                // Set before the pending request is written out with input.key as its header id.
                DiagnosisFlags.enabled = true;
                // The menu reply is the whole held request with its selected index set to
                // input.key. Because entries were filtered, the key is an index into the filtered
                // list and not into the wire order.
                this.pendingResponse.getHeader().getFixedHeader().setSelectedIndex(input.key);
                this.pendingResponse.writeTo(diagnosisController.buffer);
                DiagnosisUtils.stampTime(diagnosisController.parameter);
                DiagnosisUtils.sendContent(diagnosisController.buffer, diagnosisController.parameter, this.context);
                return true;
            }
        }
    }
}
