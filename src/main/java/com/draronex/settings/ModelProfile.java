/*
 * Holds one device model's configuration profile: fromJSON builds it from fastjson text and
 * toString turns it back into JSON. upgrade merges a remote profile into a local one field by
 * field and reports whether it wrote anything. The instance setters instead record edits in a
 * sticky changed flag that only setChanged clears. Static fields, kept out of JSON, hold
 * process-wide endpoints and the diagnosisEcuFlash switch shared by all code in the process.
 * fromJSON may return null and upgrade returns false for a null argument, so the two can be
 * chained without a separate null check.
 */
package com.draronex.settings;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Map;

/**
 * Implements Serializable, so Java serialization carries the instance fields, changed included.
 * The static endpoints and flags stay with the running process and are not part of that state.
 */
public class ModelProfile implements Serializable {

    public static final String MAINTAIN_DOC_DRARONEX = "DRARONEX";
    public static final String MAINTAIN_DOC_DAIDA = "DAIDA";

    /**
     * The static fields from here on are marked neither to serialize nor to deserialize, and being
     * static they belong to the class rather than to a profile. fromJSON never fills them,
     * toString never prints them and upgrade never touches them, so each keeps whatever was last
     * assigned in this process; braleViaUri and vinDatabaseUri start as null.
     */
    @JSONField(deserialize = false, serialize = false)
    private static String braleViaUri;
    @JSONField(deserialize = false, serialize = false)
    private static String vinDatabaseUri;
    /**
     * Tri-state: null means never set. isDiagnosisEcuFlash reads null as false, and the primitive
     * setter can write the value only while it is null.
     */
    @JSONField(deserialize = false, serialize = false)
    private static Boolean diagnosisEcuFlash;
    /** Hosts of the engine's cloud requests (appcore/zoo): SGWM and refresh data, online fault codes, the OEM
     *  gateway (ECU-flash build), the online auth service and FCA's AutoAuth; the defaults are the hosts the code names. */
    @JSONField(deserialize = false, serialize = false)
    public static String zooDataServiceUri = "http://203.0.113.10:5137/";
    /**
     * Public and non-final like the other service endpoints here, so any caller can replace the
     * value at runtime and every later reader sees the new one; nothing in this class checks its
     * format.
     */
    @JSONField(deserialize = false, serialize = false)
    public static String zooDtcServiceUri = "http://203.0.113.20:8596/";
    @JSONField(deserialize = false, serialize = false)
    public static String oemGatewayUri = "http://oem-gateway.example/";
    @JSONField(deserialize = false, serialize = false)
    public static String onlineAuthServiceUri = "https://auth-us.vendor.example/AuthService.asmx/";
    @JSONField(deserialize = false, serialize = false)
    public static String autoAuthServiceUri = "https://api.autoauth.com/autoauth/";

    /**
     * upgrade copies the remote value into this field only while it is null. setVciIntegrated
     * stores false for a null argument, so once written through the setter it never reads back as
     * null.
     */
    private Boolean vciIntegrated;//VCI集成
    /**
     * Holds the array reference exactly as assigned. upgrade fills it only while it is null, so an
     * existing local list is never replaced by the remote one.
     */
    private String[] selfTestList;//自检项目列表
    private String[] unitList;//单位制列表
    /**
     * Same rule as the lists: upgrade fills the map only while it is null. The map object is kept
     * as passed to the setter or parsed.
     */
    private Map<String, String> cultures;//语言区域配置
    /**
     * Unlike the lists and the map, upgrade overwrites this string and the other endpoint strings
     * whenever the remote text differs, including when the remote value is null.
     */
    private String cloudPadServiceUri;//PAD服务端点
    private String cloudUpgradeServiceUri;//APP升级推送服务
    private String cloudOSSServiceUri;//OSS服务端点
    private String cloudLogServiceUri;//Log服务端点
    private String cloudOSSUploadBaseUri;//OSS上传知道目录
    /**
     * Follows the fill-only-while-null rule in upgrade, like selfTestList, unitList and cultures.
     */
    private String[] ttys;//串口配置
    /**
     * 是否支持IMMO机皮
     */
    private Boolean supportImmoBox;
    /**
     * UI上传\下载枢纽
     */
    private String staticResourceBaseUri;
    private Boolean supportKC501;
    /**
     * Host, port, account and password each follow the remote profile in upgrade whenever they
     * differ. mailPort is an Integer compared with equals, so two boxes that both hold 25 count as
     * the same value.
     */
    private String mailHost;
    private Integer mailPort;
    private String mailAccount;
    private String mailPassword;
    private String cloudBraleViaBaseUri;
    private String maintainDocType;//维修资料类型
    private Integer tryoutTimes;//试用次数
    private String cloudCheckUIUri;//检测UI更新api
    private String cloudAppUpgradeUri;//APP更新api
    private String cloudResRequestUri;//资源服务api

    private Boolean supportOBDPreview;//支持OBD浏览器

    private String dtcOnlineServiceUri;//故障码在线服务端点

    /**
     * 是否支持内窥镜
     */
    private Boolean supportEndoscope;

    /**
     * 是否蓝牙
     */
    private Boolean bleVCI;

    /**
     * Nullable Integer. Both setProdMacro and upgrade compare it by value, so a new box holding
     * the same number is not treated as a change.
     */
    private Integer prodMacro;//产品编号宏

    private String vciCheckingVerUri;//检测校验地址

    private String character;//特征字

    private String idmUrlHead;//idm地址头

    private Boolean downloadVciModel;//下载VCI导入model文件

    private Boolean supportNewStream;//是否支持最新读数流
    private Boolean supportAdas;//是否支持ADAS校准

    private Boolean supportRebootVic;//是否支持重启VCI
    /**
     * Kept nullable: its setter stores null as given, so readers see three states (null, false,
     * true), unlike the flags whose setters turn null into false.
     */
    private Boolean ignoreDownloadVci;//是否忽略下载VCI

    private Boolean supportArm64;
    private Boolean a30SeriesApp;

    /**
     * Its setter stores false for a null argument, so after any setter call this field is never
     * null.
     */
    private Boolean supportRebootBlueTooth;//是否支持重启蓝牙模块

    private String customSerialPort;//自定义串口

    /**
     * Nullable flag with no default: setSupportBPIC stores null as given, and upgrade replaces a
     * local value with a remote null.
     */
    private Boolean supportBPIC;//是否支持广汽

    private Boolean supportShowPrivacyPolicy;//是否支持显示隐私策略

    private String emailSendUri;

    private Boolean supportTopology;//是否支持拓扑图

    private Boolean supportResetAuth;//是否支持重置诊断认证

    private Boolean rwXml;//是否解析Xml文件

    /**
     * Its setter turns null into false before comparing. supportNewReport further down keeps null
     * instead, so the two fields do not default the same way.
     */
    private Boolean noSupportNewReport;//不支持新的检测、维修报告查看[未开通订阅]

    private Boolean supportNativeStream;//是否支持native读数流

    /**
     * Primitive view of the tri-state flag. Unset (null) reads as false, so callers can branch on
     * it without checking for null.
     */
    public static boolean isDiagnosisEcuFlash() {
        return diagnosisEcuFlash == null ? false : diagnosisEcuFlash;
    }

    /**
     * Write-once: stores the value only while the flag is still null, so the first call decides it
     * and later calls through this overload do nothing. Example: setDiagnosisEcuFlash(true)
     * followed by setDiagnosisEcuFlash(false) leaves true. Java picks this overload for a
     * primitive argument and the Boolean overload for a boxed one.
     */
    public static void setDiagnosisEcuFlash(boolean value) {
        if (diagnosisEcuFlash == null) {
            ModelProfile.diagnosisEcuFlash = new Boolean(value);
        }
    }

    /**
     * Plain static accessor with no checks. The value is shared by all callers in the process and
     * is null until setBraleViaUri runs.
     */
    public static String getBraleViaUri() {
        return braleViaUri;
    }

    public static void setBraleViaUri(String braleViaUri) {
        ModelProfile.braleViaUri = braleViaUri;
    }

    /**
     * Static like braleViaUri: one value for the whole process, null until set, and never read
     * from or written to a profile's JSON.
     */
    public static String getVinDatabaseUri() {
        return vinDatabaseUri;
    }

    public static void setVinDatabaseUri(String vinDatabaseUri) {
        ModelProfile.vinDatabaseUri = vinDatabaseUri;
    }

    /**
     * Returns the raw tri-state, which may be null. Unboxing null into a boolean throws
     * NullPointerException; isDiagnosisEcuFlash avoids that case.
     */
    public static Boolean getDiagnosisEcuFlash() {
        return diagnosisEcuFlash;
    }

    /**
     * Unlike the primitive overload, this one always overwrites, null included. Writing null makes
     * the flag unset again, which lets the write-once overload set it afresh.
     */
    public static void setDiagnosisEcuFlash(Boolean diagnosisEcuFlash) {
        ModelProfile.diagnosisEcuFlash = diagnosisEcuFlash;
    }

    /**
     * Returns null for null or empty text and for any parse failure (after printing the stack
     * trace), so a null result does not say which case happened. On success the new instance keeps
     * null for missing keys, except supportSubscriptionService, whose initializer sets false.
     */
    public static ModelProfile fromJSON(String content) {
        try {
            // TextUtils.isEmpty treats null and the empty string alike, so both return null before
            // any parsing is tried.
            if (TextUtils.isEmpty(content))
                return null;
            return JSON.parseObject(content, ModelProfile.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Merges remote into local in place and returns true if any field was assigned; remote is only
     * read. Fields are written directly rather than through the setters, so local's changed flag
     * is left as it was and the return value is the only record of the merge. If either argument
     * is null it returns false and changes nothing.
     */
    public static boolean upgrade(ModelProfile remoteItem, ModelProfile localItem) {
        if (remoteItem == null || localItem == null)
            return false;
        // Set by each branch that assigns. A branch whose local value is null assigns and sets it
        // even when the remote value is null too, so a local profile with any unset compared field
        // reports true on every merge.
        boolean affected = false;
        // vciIntegrated and the four list or map fields that follow are filled only while null, so
        // the local value wins once it exists. Example: local null and remote true gives true;
        // local false and remote true keeps false.
        if (localItem.vciIntegrated == null) {
            localItem.vciIntegrated = remoteItem.vciIntegrated;
            affected = true;
        }
        if (localItem.selfTestList == null) {
            localItem.selfTestList = remoteItem.selfTestList;
            affected = true;
        }
        if (localItem.cultures == null) {
            localItem.cultures = remoteItem.cultures;
            affected = true;
        }
        if (localItem.unitList == null) {
            localItem.unitList = remoteItem.unitList;
            affected = true;
        }
        // String endpoints follow remote. Local "a" against remote "b" becomes "b". Local "a"
        // against remote null evaluates "a".equals(null), which is false, so local becomes null.
        if (localItem.cloudPadServiceUri == null || !localItem.cloudPadServiceUri.equals(remoteItem.cloudPadServiceUri)) {
            localItem.cloudPadServiceUri = remoteItem.cloudPadServiceUri;
            affected = true;
        }
        if (localItem.cloudUpgradeServiceUri == null || !localItem.cloudUpgradeServiceUri.equals(remoteItem.cloudUpgradeServiceUri)) {
            localItem.cloudUpgradeServiceUri = remoteItem.cloudUpgradeServiceUri;
            affected = true;
        }
        if (localItem.cloudOSSServiceUri == null || !localItem.cloudOSSServiceUri.equals(remoteItem.cloudOSSServiceUri)) {
            localItem.cloudOSSServiceUri = remoteItem.cloudOSSServiceUri;
            affected = true;
        }
        if (localItem.cloudLogServiceUri == null || !localItem.cloudLogServiceUri.equals(remoteItem.cloudLogServiceUri)) {
            localItem.cloudLogServiceUri = remoteItem.cloudLogServiceUri;
            affected = true;
        }
        if (localItem.cloudOSSUploadBaseUri == null || !localItem.cloudOSSUploadBaseUri.equals(remoteItem.cloudOSSUploadBaseUri)) {
            localItem.cloudOSSUploadBaseUri = remoteItem.cloudOSSUploadBaseUri;
            affected = true;
        }
        if (localItem.ttys == null) {
            localItem.ttys = remoteItem.ttys;
            affected = true;
        }
        // Flags and numbers compare by equals, so a remote null replaces a set local value too.
        if (localItem.supportImmoBox == null || !localItem.supportImmoBox.equals(remoteItem.supportImmoBox)) {
            localItem.supportImmoBox = remoteItem.supportImmoBox;
            affected = true;
        }
        if (localItem.staticResourceBaseUri == null || !localItem.staticResourceBaseUri.equals(remoteItem.staticResourceBaseUri)) {
            localItem.staticResourceBaseUri = remoteItem.staticResourceBaseUri;
            affected = true;
        }
        if (localItem.supportKC501 == null || !localItem.supportKC501.equals(remoteItem.supportKC501)) {
            localItem.supportKC501 = remoteItem.supportKC501;
            affected = true;
        }
        if (localItem.mailHost == null || !localItem.mailHost.equals(remoteItem.mailHost)) {
            localItem.mailHost = remoteItem.mailHost;
            affected = true;
        }
        // Integer.equals compares by value, so local 25 against remote 25 assigns nothing. Local
        // 25 against remote null assigns null and sets affected.
        if (localItem.mailPort == null || !localItem.mailPort.equals(remoteItem.mailPort)) {
            localItem.mailPort = remoteItem.mailPort;
            affected = true;
        }
        if (localItem.mailAccount == null || !localItem.mailAccount.equals(remoteItem.mailAccount)) {
            localItem.mailAccount = remoteItem.mailAccount;
            affected = true;
        }
        if (localItem.mailPassword == null || !localItem.mailPassword.equals(remoteItem.mailPassword)) {
            localItem.mailPassword = remoteItem.mailPassword;
            affected = true;
        }
        if (localItem.cloudBraleViaBaseUri == null || !localItem.cloudBraleViaBaseUri.equals(remoteItem.cloudBraleViaBaseUri)) {
            localItem.cloudBraleViaBaseUri = remoteItem.cloudBraleViaBaseUri;
            affected = true;
        }
        if (localItem.maintainDocType == null || !localItem.maintainDocType.equals(remoteItem.maintainDocType)) {
            localItem.maintainDocType = remoteItem.maintainDocType;
            affected = true;
        }
        if (localItem.tryoutTimes == null || !localItem.tryoutTimes.equals(remoteItem.tryoutTimes)) {
            localItem.tryoutTimes = remoteItem.tryoutTimes;
            affected = true;
        }
        if (localItem.cloudCheckUIUri == null || !localItem.cloudCheckUIUri.equals(remoteItem.cloudCheckUIUri)) {
            localItem.cloudCheckUIUri = remoteItem.cloudCheckUIUri;
            affected = true;
        }

        if (localItem.cloudAppUpgradeUri == null || !localItem.cloudAppUpgradeUri.equals(remoteItem.cloudAppUpgradeUri)) {
            localItem.cloudAppUpgradeUri = remoteItem.cloudAppUpgradeUri;
            affected = true;
        }

        if (localItem.cloudResRequestUri == null || !localItem.cloudResRequestUri.equals(remoteItem.cloudResRequestUri)) {
            localItem.cloudResRequestUri = remoteItem.cloudResRequestUri;
            affected = true;
        }

        if (localItem.supportOBDPreview == null || !localItem.supportOBDPreview.equals(remoteItem.supportOBDPreview)) {
            localItem.supportOBDPreview = remoteItem.supportOBDPreview;
            affected = true;
        }

        if (localItem.dtcOnlineServiceUri == null || !localItem.dtcOnlineServiceUri.equals(remoteItem.dtcOnlineServiceUri)) {
            localItem.dtcOnlineServiceUri = remoteItem.dtcOnlineServiceUri;
            affected = true;
        }

        if (localItem.supportEndoscope == null || !localItem.supportEndoscope.equals(remoteItem.supportEndoscope)) {
            localItem.supportEndoscope = remoteItem.supportEndoscope;
            affected = true;
        }

        if (localItem.bleVCI == null || !localItem.bleVCI.equals(remoteItem.bleVCI)) {
            localItem.bleVCI = remoteItem.bleVCI;
            affected = true;
        }

        if (localItem.prodMacro == null || !localItem.prodMacro.equals(remoteItem.prodMacro)) {
            localItem.prodMacro = remoteItem.prodMacro;
            affected = true;
        }

        // TextUtils.equals handles null on both sides, but the explicit null test on local runs
        // first, so an unset local value is always reassigned, even to null.
        if (localItem.vciCheckingVerUri == null || !TextUtils.equals(localItem.vciCheckingVerUri, remoteItem.vciCheckingVerUri)) {
            localItem.vciCheckingVerUri = remoteItem.vciCheckingVerUri;
            affected = true;
        }

        if (localItem.character == null || !TextUtils.equals(localItem.character, remoteItem.character)) {
            localItem.character = remoteItem.character;
            affected = true;
        }

        if (localItem.idmUrlHead == null || !TextUtils.equals(localItem.idmUrlHead, remoteItem.idmUrlHead)) {
            localItem.idmUrlHead = remoteItem.idmUrlHead;
            affected = true;
        }

        if (localItem.downloadVciModel == null || localItem.downloadVciModel != remoteItem.downloadVciModel) {
            localItem.downloadVciModel = remoteItem.downloadVciModel;
            affected = true;
        }

        if (localItem.supportNewStream == null || !localItem.supportNewStream.equals(remoteItem.supportNewStream)) {
            localItem.supportNewStream = remoteItem.supportNewStream;
            affected = true;
        }

        if (localItem.supportAdas == null || !localItem.supportAdas.equals(remoteItem.supportAdas)) {
            localItem.supportAdas = remoteItem.supportAdas;
            affected = true;
        }

        //是否支持重启VCI
        if (localItem.supportRebootVic == null || !localItem.supportRebootVic.equals(remoteItem.supportRebootVic)) {
            localItem.supportRebootVic = remoteItem.supportRebootVic;
            affected = true;
        }

        if (localItem.ignoreDownloadVci == null || !localItem.ignoreDownloadVci.equals(remoteItem.ignoreDownloadVci)) {
            localItem.ignoreDownloadVci = remoteItem.ignoreDownloadVci;
            affected = true;
        }

        if (localItem.supportArm64 == null || !localItem.supportArm64.equals(remoteItem.supportArm64)) {
            localItem.supportArm64 = remoteItem.supportArm64;
            affected = true;
        }

        if (localItem.a30SeriesApp == null || !localItem.a30SeriesApp.equals(remoteItem.a30SeriesApp)) {
            localItem.a30SeriesApp = remoteItem.a30SeriesApp;
            affected = true;
        }

        if (localItem.supportRebootBlueTooth == null || !localItem.supportRebootBlueTooth.equals(remoteItem.supportRebootBlueTooth)) {
            localItem.supportRebootBlueTooth = remoteItem.supportRebootBlueTooth;
            affected = true;
        }

        if (localItem.customSerialPort == null || !TextUtils.equals(localItem.customSerialPort, remoteItem.customSerialPort)) {
            localItem.customSerialPort = remoteItem.customSerialPort;
            affected = true;
        }

        if (localItem.supportBPIC == null || !localItem.supportBPIC.equals(remoteItem.supportBPIC)) {
            localItem.supportBPIC = remoteItem.supportBPIC;
            affected = true;
        }

        if (localItem.supportShowPrivacyPolicy == null || !localItem.supportShowPrivacyPolicy.equals(remoteItem.supportShowPrivacyPolicy)) {
            localItem.supportShowPrivacyPolicy = remoteItem.supportShowPrivacyPolicy;
            affected = true;
        }

        if (localItem.emailSendUri == null || !localItem.emailSendUri.equals(remoteItem.emailSendUri)) {
            localItem.emailSendUri = remoteItem.emailSendUri;
            affected = true;
        }

        if (localItem.supportTopology == null || !localItem.supportTopology.equals(remoteItem.supportTopology)) {
            localItem.supportTopology = remoteItem.supportTopology;
            affected = true;
        }

        if (localItem.rwXml == null || !localItem.rwXml.equals(remoteItem.rwXml)) {
            localItem.rwXml = remoteItem.rwXml;
            affected = true;
        }

        if (localItem.noSupportNewReport == null || !localItem.noSupportNewReport.equals(remoteItem.noSupportNewReport)) {
            localItem.noSupportNewReport = remoteItem.noSupportNewReport;
            affected = true;
        }

        if (localItem.supportResetAuth == null || !localItem.supportResetAuth.equals(remoteItem.supportResetAuth)) {
            localItem.supportResetAuth = remoteItem.supportResetAuth;
            affected = true;
        }

        if (localItem.supportPDFFile == null || !localItem.supportPDFFile.equals(remoteItem.supportPDFFile)) {
            localItem.supportPDFFile = remoteItem.supportPDFFile;
            affected = true;
        }

        if (localItem.supportNativeStream == null || !localItem.supportNativeStream.equals(remoteItem.supportNativeStream)) {
            localItem.supportNativeStream = remoteItem.supportNativeStream;
            affected = true;
        }

        if (localItem.supportTpms == null || !localItem.supportTpms.equals(remoteItem.supportTpms)) {
            localItem.supportTpms = remoteItem.supportTpms;
            affected = true;
        }

        if (localItem.supportUMengSDK == null || !localItem.supportUMengSDK.equals(remoteItem.supportUMengSDK)) {
            localItem.supportUMengSDK = remoteItem.supportUMengSDK;
            affected = true;
        }

        if (localItem.supportNewReport == null || !localItem.supportNewReport.equals(remoteItem.supportNewReport)) {
            localItem.supportNewReport = remoteItem.supportNewReport;
            affected = true;
        }

        if (localItem.supportBackKey == null || !localItem.supportBackKey.equals(remoteItem.supportBackKey)) {
            localItem.supportBackKey = remoteItem.supportBackKey;
            affected = true;
        }

        if (localItem.supportOpenPower == null || !localItem.supportOpenPower.equals(remoteItem.supportOpenPower)) {
            localItem.supportOpenPower = remoteItem.supportOpenPower;
            affected = true;
        }

        // supportSubscriptionService starts as false on every instance, so this null test passes
        // only after null has been stored in it explicitly.
        if (localItem.supportSubscriptionService == null || !localItem.supportSubscriptionService.equals(remoteItem.supportSubscriptionService)) {
            localItem.supportSubscriptionService = remoteItem.supportSubscriptionService;
            affected = true;
        }

        // True means local now differs from what it held before the call, or at least had null
        // fields reassigned. Callers use this to decide whether local needs saving, since changed
        // is not raised here.
        return affected;
    }

    /**
     * Excluded from JSON. A sticky dirty flag that the setters raise on the first differing write;
     * it stays true whatever later writes do until setChanged(false) lowers it.
     */
    @JSONField(deserialize = false, serialize = false)
    private boolean changed;

    /**
     * True once any setter has seen a differing value since the last reset. Direct writes made by
     * upgrade do not raise it.
     */
    public boolean isChanged() {
        return changed;
    }

    /**
     * The only way to lower the flag. Setting it to true by hand also makes every later setter
     * skip its comparison.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public Boolean getVciIntegrated() {
        return vciIntegrated;
    }

    /**
     * Null is stored as false before comparing, so this setter never leaves the field null. The
     * first write into a null field always marks changed, even when the stored result is false.
     * Example: field true, argument null becomes false, the values differ, changed becomes true.
     */
    public void setVciIntegrated(Boolean vciIntegrated) {
        vciIntegrated = vciIntegrated == null ? false : vciIntegrated;
        // The comparison runs only while changed is false, so once the flag is raised, a write
        // that restores the old value does not lower it again.
        if (!this.changed) {
            if (this.vciIntegrated != null) {
                this.changed = !(this.vciIntegrated.booleanValue() == vciIntegrated.booleanValue());
            } else {
                this.changed = true;
            }
        }
        this.vciIntegrated = vciIntegrated;
    }

    public String[] getSelfTestList() {
        return selfTestList;
    }

    public void setSelfTestList(String[] selfTestList) {
        if (!this.changed) {
            if (this.selfTestList != null) {
                this.changed = !(this.selfTestList == selfTestList);
            } else {
                // From a null field, any non-null array marks changed, while null over null leaves
                // changed false.
                this.changed = !(selfTestList == null);
            }
        }
        this.selfTestList = selfTestList;
    }

    public String[] getUnitList() {
        return unitList;
    }

    public void setUnitList(String[] unitList) {
        if (!this.changed) {
            if (this.unitList != null) {
                this.changed = !(this.unitList == unitList);
            } else {
                this.changed = !(unitList == null);
            }
        }
        this.unitList = unitList;
    }

    public Map<String, String> getCultures() {
        return cultures;
    }

    public void setCultures(Map<String, String> cultures) {
        if (!this.changed) {
            if (this.cultures != null) {
                this.changed = !(this.cultures == cultures);
            } else {
                this.changed = !(cultures == null);
            }
        }
        this.cultures = cultures;
    }

    public String getCloudPadServiceUri() {
        return cloudPadServiceUri;
    }

    /**
     * String setters compare with equals: "x" over "x" leaves changed as it was; "x" over null, or
     * null over "x", raises it; null over null does not.
     */
    public void setCloudPadServiceUri(String cloudPadServiceUri) {
        if (!this.changed) {
            if (this.cloudPadServiceUri != null) {
                this.changed = !this.cloudPadServiceUri.equals(cloudPadServiceUri);
            } else {
                this.changed = !(cloudPadServiceUri == null);
            }
        }
        this.cloudPadServiceUri = cloudPadServiceUri;
    }

    public String getCloudUpgradeServiceUri() {
        return cloudUpgradeServiceUri;
    }

    public void setCloudUpgradeServiceUri(String cloudUpgradeServiceUri) {
        if (!this.changed) {
            if (this.cloudUpgradeServiceUri != null) {
                this.changed = !this.cloudUpgradeServiceUri.equals(cloudUpgradeServiceUri);
            } else {
                this.changed = !(cloudUpgradeServiceUri == null);
            }
        }
        this.cloudUpgradeServiceUri = cloudUpgradeServiceUri;
    }

    public String getCloudOSSServiceUri() {
        return cloudOSSServiceUri;
    }

    public void setCloudOSSServiceUri(String cloudOSSServiceUri) {
        if (!this.changed) {
            if (this.cloudOSSServiceUri != null) {
                this.changed = !this.cloudOSSServiceUri.equals(cloudOSSServiceUri);
            } else {
                this.changed = !(cloudOSSServiceUri == null);
            }
        }

        this.cloudOSSServiceUri = cloudOSSServiceUri;
    }

    public String getCloudLogServiceUri() {
        return cloudLogServiceUri;
    }

    public void setCloudLogServiceUri(String cloudLogServiceUri) {
        if (!this.changed) {
            if (this.cloudLogServiceUri != null) {
                this.changed = !this.cloudLogServiceUri.equals(cloudLogServiceUri);
            } else {
                this.changed = !(cloudLogServiceUri == null);
            }
        }
        this.cloudLogServiceUri = cloudLogServiceUri;
    }

    public String getCloudOSSUploadBaseUri() {
        return cloudOSSUploadBaseUri;
    }

    public void setCloudOSSUploadBaseUri(String cloudOSSUploadBaseUri) {
        if (!this.changed) {
            if (this.cloudOSSUploadBaseUri != null) {
                this.changed = !this.cloudOSSUploadBaseUri.equals(cloudOSSUploadBaseUri);
            } else {
                this.changed = !(cloudOSSUploadBaseUri == null);
            }
        }
        this.cloudOSSUploadBaseUri = cloudOSSUploadBaseUri;
    }

    public String[] getTtys() {
        return ttys;
    }

    public void setTtys(String[] ttys) {
        if (!this.changed) {
            if (this.ttys != null) {
                this.changed = !(this.ttys == ttys);
            } else {
                this.changed = !(ttys == null);
            }
        }
        this.ttys = ttys;
    }

    public Boolean getSupportImmoBox() {
        return supportImmoBox;
    }

    /**
     * Same null-to-false step as setVciIntegrated. After this setter, readers unboxing the field
     * cannot hit null, and the first write into an unset field always marks changed.
     */
    public void setSupportImmoBox(Boolean supportImmoBox) {
        supportImmoBox = supportImmoBox == null ? false : supportImmoBox;
        if (!this.changed) {
            if (this.supportImmoBox != null) {
                this.changed = !(this.supportImmoBox.booleanValue() == supportImmoBox.booleanValue());
            } else {
                this.changed = true;
            }
        }
        this.supportImmoBox = supportImmoBox;
    }

    public String getStaticResourceBaseUri() {
        return staticResourceBaseUri;
    }

    public void setStaticResourceBaseUri(String staticResourceBaseUri) {
        if (!this.changed) {
            if (this.staticResourceBaseUri != null) {
                this.changed = !this.staticResourceBaseUri.equals(staticResourceBaseUri);
            } else {
                this.changed = !(staticResourceBaseUri == null);
            }
        }
        this.staticResourceBaseUri = staticResourceBaseUri;
    }

    public Boolean getSupportKC501() {
        return supportKC501;
    }

    public void setSupportKC501(Boolean supportKC501) {
        supportKC501 = supportKC501 == null ? false : supportKC501;
        if (!this.changed) {
            if (this.supportKC501 != null) {
                this.changed = !(this.supportKC501.booleanValue() == supportKC501.booleanValue());
            } else {
                this.changed = true;
            }
        }
        this.supportKC501 = supportKC501;
    }

    public String getMailHost() {
        return mailHost;
    }

    public void setMailHost(String mailHost) {
        if (!this.changed) {
            if (this.mailHost != null) {
                this.changed = !this.mailHost.equals(mailHost);
            } else {
                this.changed = !(mailHost == null);
            }
        }
        this.mailHost = mailHost;
    }

    public Integer getMailPort() {
        return mailPort;
    }

    /**
     * Compared with Integer.equals, so 587 written over an equal 587 held in a different box is no
     * change, while null written over 587 is one.
     */
    public void setMailPort(Integer mailPort) {
        if (!this.changed) {
            if (this.mailPort != null) {
                this.changed = !this.mailPort.equals(mailPort);
            } else {
                this.changed = !(mailPort == null);
            }
        }
        this.mailPort = mailPort;
    }

    public String getMailAccount() {
        return mailAccount;
    }

    public void setMailAccount(String mailAccount) {
        if (!this.changed) {
            if (this.mailAccount != null) {
                this.changed = !this.mailAccount.equals(mailAccount);
            } else {
                this.changed = !(mailAccount == null);
            }
        }
        this.mailAccount = mailAccount;
    }

    public String getMailPassword() {
        return mailPassword;
    }

    public void setMailPassword(String mailPassword) {
        if (!this.changed) {
            if (this.mailPassword != null) {
                this.changed = !this.mailPassword.equals(mailPassword);
            } else {
                this.changed = !(mailPassword == null);
            }
        }
        this.mailPassword = mailPassword;
    }

    public String getCloudBraleViaBaseUri() {
        return cloudBraleViaBaseUri;
    }

    public void setCloudBraleViaBaseUri(String cloudBraleViaBaseUri) {
        if (!this.changed) {
            if (this.cloudBraleViaBaseUri != null) {
                this.changed = !this.cloudBraleViaBaseUri.equals(cloudBraleViaBaseUri);
            } else {
                this.changed = !(cloudBraleViaBaseUri == null);
            }
        }
        this.cloudBraleViaBaseUri = cloudBraleViaBaseUri;
    }

    public String getMaintainDocType() {
        return maintainDocType;
    }

    /**
     * Accepts any string, including null; nothing here checks it against MAINTAIN_DOC_DRARONEX or
     * MAINTAIN_DOC_DAIDA.
     */
    public void setMaintainDocType(String maintainDocType) {
        if (!this.changed) {
            if (this.maintainDocType != null) {
                this.changed = !this.maintainDocType.equals(maintainDocType);
            } else {
                this.changed = !(maintainDocType == null);
            }
        }
        this.maintainDocType = maintainDocType;
    }

    public Integer getTryoutTimes() {
        return tryoutTimes;
    }

    public void setTryoutTimes(Integer tryoutTimes) {
        if (!this.changed) {
            if (this.tryoutTimes != null) {
                this.changed = !(this.tryoutTimes == tryoutTimes);
            } else {
                this.changed = !(tryoutTimes == null);
            }
        }
        this.tryoutTimes = tryoutTimes;
    }

    public String getCloudCheckUIUri() {
        return cloudCheckUIUri;
    }

    public void setCloudCheckUIUri(String cloudCheckUIUri) {
        if (!this.changed) {
            if (this.cloudCheckUIUri != null) {
                this.changed = !this.cloudCheckUIUri.equals(cloudCheckUIUri);
            } else {
                this.changed = !(cloudCheckUIUri == null);
            }
        }
        this.cloudCheckUIUri = cloudCheckUIUri;
    }

    public String getCloudAppUpgradeUri() {
        return cloudAppUpgradeUri;
    }

    public void setCloudAppUpgradeUri(String cloudAppUpgradeUri) {
        if (!this.changed) {
            if (this.cloudAppUpgradeUri != null) {
                this.changed = !this.cloudAppUpgradeUri.equals(cloudAppUpgradeUri);
            } else {
                this.changed = !(cloudAppUpgradeUri == null);
            }
        }
        this.cloudAppUpgradeUri = cloudAppUpgradeUri;
    }

    public String getCloudResRequestUri() {
        return cloudResRequestUri;
    }

    public void setCloudResRequestUri(String cloudResRequestUri) {
        if (!this.changed) {
            if (this.cloudResRequestUri != null) {
                this.changed = !this.cloudResRequestUri.equals(cloudResRequestUri);
            } else {
                this.changed = !(cloudResRequestUri == null);
            }
        }
        this.cloudResRequestUri = cloudResRequestUri;
    }

    public Boolean getSupportOBDPreview() {
        return supportOBDPreview;
    }

    public void setSupportOBDPreview(Boolean supportOBDPreview) {
        supportOBDPreview = supportOBDPreview == null ? false : supportOBDPreview;
        if (!this.changed) {
            if (this.supportOBDPreview != null) {
                this.changed = !(this.supportOBDPreview.booleanValue() == supportOBDPreview.booleanValue());
            } else {
                this.changed = true;
            }
        }
        this.supportOBDPreview = supportOBDPreview;
    }

    public String getDtcOnlineServiceUri() {
        return dtcOnlineServiceUri;
    }

    public void setDtcOnlineServiceUri(String dtcOnlineServiceUri) {
        if (!this.changed) {
            if (this.dtcOnlineServiceUri != null) {
                this.changed = !this.dtcOnlineServiceUri.equals(dtcOnlineServiceUri);
            } else {
                this.changed = !(dtcOnlineServiceUri == null);
            }
        }
        this.dtcOnlineServiceUri = dtcOnlineServiceUri;
    }

    public Boolean getSupportEndoscope() {
        return supportEndoscope;
    }

    public void setSupportEndoscope(Boolean supportEndoscope) {
        supportEndoscope = supportEndoscope == null ? false : supportEndoscope;
        if (!this.changed) {
            if (this.supportEndoscope != null) {
                this.changed = !(this.supportEndoscope.booleanValue() == supportEndoscope.booleanValue());
            } else {
                this.changed = true;
            }
        }
        this.supportEndoscope = supportEndoscope;
    }

    public Boolean getBleVCI() {
        return bleVCI;
    }

    public void setBleVCI(Boolean bleVCI) {
        bleVCI = bleVCI == null ? false : bleVCI;
        if (!this.changed) {
            if (this.bleVCI != null) {
                this.changed = !(this.bleVCI.booleanValue() == bleVCI.booleanValue());
            } else {
                this.changed = true;
            }
        }
        this.bleVCI = bleVCI;
    }

    public Integer getProdMacro() {
        return prodMacro;
    }

    /**
     * Value comparison through Integer.equals. From a null field, only a non-null argument marks
     * changed.
     */
    public void setProdMacro(Integer prodMacro) {
        if (!this.changed) {
            if (this.prodMacro != null) {
                this.changed = !this.prodMacro.equals(prodMacro);
            } else {
                this.changed = !(prodMacro == null);
            }
        }
        this.prodMacro = prodMacro;
    }

    public String getVciCheckingVerUri() {
        return vciCheckingVerUri;
    }

    public void setVciCheckingVerUri(String vciCheckingVerUri) {
        if (!this.changed) {
            if (this.vciCheckingVerUri != null) {
                this.changed = !this.vciCheckingVerUri.equals(vciCheckingVerUri);
            } else {
                this.changed = !(vciCheckingVerUri == null);
            }
        }
        this.vciCheckingVerUri = vciCheckingVerUri;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        if (!this.changed) {
            if (this.character != null) {
                this.changed = !this.character.equals(character);
            } else {
                this.changed = !(character == null);
            }
        }
        this.character = character;
    }

    public String getIdmUrlHead() {
        return idmUrlHead;
    }

    public void setIdmUrlHead(String idmUrlHead) {
        if (!this.changed) {
            if (this.idmUrlHead != null) {
                this.changed = !this.idmUrlHead.equals(idmUrlHead);
            } else {
                this.changed = !(idmUrlHead == null);
            }
        }
        this.idmUrlHead = idmUrlHead;
    }

    public Boolean getDownloadVciModel() {
        return downloadVciModel;
    }

    /**
     * Same null-to-false rule as the other defaulted flags, with the branches in the opposite
     * order: a null field always marks changed; otherwise Boolean.equals decides. Example: field
     * false, argument null becomes false, equal, no change.
     */
    public void setDownloadVciModel(Boolean downloadVciModel) {
        downloadVciModel = downloadVciModel == null ? false : downloadVciModel;
        if (!this.changed) {
            if (this.downloadVciModel == null) {
                this.changed = true;
            } else {
                this.changed = !(this.downloadVciModel.equals(downloadVciModel));
            }
        }
        this.downloadVciModel = downloadVciModel;
    }

    public Boolean getSupportNewStream() {
        return supportNewStream;
    }

    /**
     * Defaulted flag: null becomes false, so an unset field marked by its first write ends up
     * holding false, not null.
     */
    public void setSupportNewStream(Boolean supportNewStream) {
        supportNewStream = supportNewStream == null ? false : supportNewStream;
        if (!this.changed) {
            if (this.supportNewStream != null) {
                this.changed = !this.supportNewStream.equals(supportNewStream);
            } else {
                this.changed = true;
            }
        }
        this.supportNewStream = supportNewStream;
    }

    public Boolean getSupportAdas() {
        return supportAdas;
    }

    public void setSupportAdas(Boolean supportAdas) {
        supportAdas = supportAdas == null ? false : supportAdas;
        if (!this.changed) {
            if (this.supportAdas != null) {
                this.changed = !this.supportAdas.equals(supportAdas);
            } else {
                this.changed = true;
            }
        }
        this.supportAdas = supportAdas;
    }

    public Boolean getSupportRebootVic() {
        return supportRebootVic;
    }

    public void setSupportRebootVic(Boolean supportRebootVic) {
        supportRebootVic = supportRebootVic == null ? false : supportRebootVic;
        if (!this.changed) {
            if (this.supportRebootVic != null) {
                this.changed = !this.supportRebootVic.equals(supportRebootVic);
            } else {
                this.changed = true;
            }
        }
        this.supportRebootVic = supportRebootVic;
    }

    public Boolean getIgnoreDownloadVci() {
        return ignoreDownloadVci;
    }

    /**
     * No defaulting: null passes through and is stored. false written over null marks changed, and
     * null written over false marks it too, because false.equals(null) is false.
     */
    public void setIgnoreDownloadVci(Boolean ignoreDownloadVci) {
        if (!this.changed) {
            if (this.ignoreDownloadVci != null) {
                this.changed = !this.ignoreDownloadVci.equals(ignoreDownloadVci);
            } else {
                this.changed = !(ignoreDownloadVci == null);
            }
        }
        this.ignoreDownloadVci = ignoreDownloadVci;
    }

    public Boolean getSupportArm64() {
        return supportArm64;
    }

    /**
     * Three-state like ignoreDownloadVci. Null over null is the only write into an unset field
     * that leaves changed false.
     */
    public void setSupportArm64(Boolean supportArm64) {
        if (!this.changed) {
            if (this.supportArm64 != null) {
                this.changed = !this.supportArm64.equals(supportArm64);
            } else {
                this.changed = !(supportArm64 == null);
            }
        }
        this.supportArm64 = supportArm64;
    }

    public Boolean getA30SeriesApp() {
        return a30SeriesApp;
    }

    public void setA30SeriesApp(Boolean a30SeriesApp) {
        a30SeriesApp = a30SeriesApp == null ? false : a30SeriesApp;
        if (!this.changed) {
            if (this.a30SeriesApp != null) {
                this.changed = !this.a30SeriesApp.equals(a30SeriesApp);
            } else {
                this.changed = true;
            }
        }
        this.a30SeriesApp = a30SeriesApp;
    }

    public Boolean getSupportRebootBlueTooth() {
        return supportRebootBlueTooth;
    }

    /**
     * After the null-to-false step the argument is never null, so the else branch always yields
     * true: any first write into an unset field marks changed.
     */
    public void setSupportRebootBlueTooth(Boolean supportRebootBlueTooth) {
        if (supportRebootBlueTooth == null) {
            supportRebootBlueTooth = false;
        }
        if (!this.changed) {
            if (this.supportRebootBlueTooth != null) {
                this.changed = !this.supportRebootBlueTooth.equals(supportRebootBlueTooth);
            } else {
                this.changed = !(supportRebootBlueTooth == null);
            }
        }
        this.supportRebootBlueTooth = supportRebootBlueTooth;
    }

    public String getCustomSerialPort() {
        return customSerialPort;
    }

    public void setCustomSerialPort(String customSerialPort) {
        if (!this.changed) {
            if (this.customSerialPort != null) {
                this.changed = !this.customSerialPort.equals(customSerialPort);
            } else {
                this.changed = !(customSerialPort == null);
            }
        }
        this.customSerialPort = customSerialPort;
    }

    /**
     * May return null, since setSupportBPIC stores null as given; unboxing the result into a
     * boolean would then throw NullPointerException.
     */
    public Boolean getSupportBPIC() {
        return supportBPIC;
    }

    public void setSupportBPIC(Boolean supportBPIC) {
        if (!this.changed) {
            if (this.supportBPIC != null) {
                this.changed = !this.supportBPIC.equals(supportBPIC);
            } else {
                this.changed = !(supportBPIC == null);
            }
        }
        this.supportBPIC = supportBPIC;
    }

    public Boolean getSupportShowPrivacyPolicy() {
        return supportShowPrivacyPolicy;
    }

    /**
     * Nullable like supportBPIC: null is stored as given and compared through Boolean.equals
     * against the current value.
     */
    public void setSupportShowPrivacyPolicy(Boolean supportShowPrivacyPolicy) {
        if (!this.changed) {
            if (this.supportShowPrivacyPolicy != null) {
                this.changed = !this.supportShowPrivacyPolicy.equals(supportShowPrivacyPolicy);
            } else {
                this.changed = !(supportShowPrivacyPolicy == null);
            }
        }

        this.supportShowPrivacyPolicy = supportShowPrivacyPolicy;
    }

    public String getEmailSendUri() {
        return emailSendUri;
    }

    public void setEmailSendUri(String emailSendUri) {
        if (!this.changed) {
            if (this.emailSendUri != null) {
                this.changed = !this.emailSendUri.equals(emailSendUri);
            } else {
                this.changed = !(emailSendUri == null);
            }
        }
        this.emailSendUri = emailSendUri;
    }

    public Boolean getSupportTopology() {
        return supportTopology;
    }

    /**
     * Three-state flag. From a null field, only a non-null argument marks changed; from a set
     * field, any different value does, including null.
     */
    public void setSupportTopology(Boolean supportTopology) {
        if (!this.changed) {
            if (this.supportTopology != null) {
                this.changed = !this.supportTopology.equals(supportTopology);
            } else {
                this.changed = !(supportTopology == null);
            }
        }
        this.supportTopology = supportTopology;
    }

    public Boolean getSupportResetAuth() {
        return supportResetAuth;
    }

    public void setSupportResetAuth(Boolean supportResetAuth) {
        if (!this.changed) {
            if (this.supportResetAuth != null) {
                this.changed = !this.supportResetAuth.equals(supportResetAuth);
            } else {
                this.changed = !(supportResetAuth == null);
            }
        }
        this.supportResetAuth = supportResetAuth;
    }

    public Boolean getRwXml() {
        return rwXml;
    }

    public void setRwXml(Boolean rwXml) {
        if (!this.changed) {
            if (this.rwXml != null) {
                this.changed = !this.rwXml.equals(rwXml);
            } else {
                this.changed = !(rwXml == null);
            }
        }
        this.rwXml = rwXml;
    }

    public Boolean getNoSupportNewReport() {
        return noSupportNewReport;
    }

    /**
     * After defaulting, the comparison uses primitive values, which cannot fail on null here. The
     * else branch always yields true because the argument was already replaced when null.
     */
    public void setNoSupportNewReport(Boolean noSupportNewReport) {
        if (noSupportNewReport == null) {
            noSupportNewReport = false;
        }

        if (!this.changed) {
            if (this.noSupportNewReport != null) {
                this.changed = this.noSupportNewReport.booleanValue() != noSupportNewReport.booleanValue();
            } else {
                this.changed = !(noSupportNewReport == null);
            }
        }
        this.noSupportNewReport = noSupportNewReport;
    }

    /**
     * Starts as false rather than null, so a fresh or parsed instance without this key reports
     * false, and a first setter call with false does not raise changed.
     */
    private Boolean supportSubscriptionService=false;

    /**
     * Because the field starts as false, the else branch runs only after null was stored. Writing
     * null over false marks changed, since false.equals(null) is false.
     */
    public void setSupportSubscriptionService(Boolean supportSubscriptionService) {
        if (!this.changed) {
            if (this.supportSubscriptionService != null) {
                this.changed = !this.supportSubscriptionService.equals(supportSubscriptionService);
            } else {
                this.changed = !(supportSubscriptionService == null);
            }
        }
        this.supportSubscriptionService = supportSubscriptionService;
    }

    /**
     * May return null: its setter stores null as given, and upgrade can copy a remote null in.
     */
    public Boolean getSupportTpms() {
        return supportTpms;
    }

    public void setSupportTpms(Boolean supportTpms) {
        if (!this.changed) {
            if (this.supportTpms != null) {
                this.changed = !this.supportTpms.equals(supportTpms);
            } else {
                this.changed = !(supportTpms == null);
            }
        }
        this.supportTpms = supportTpms;
    }

    private Boolean supportTpms;

    private Boolean supportUMengSDK;

    public Boolean getSupportUMengSDK() {
        return supportUMengSDK;
    }

    /**
     * Nullable flag with no default. Null over null leaves changed alone; any other pair of
     * unequal values, null included, raises it.
     */
    public void setSupportUMengSDK(Boolean supportUMengSDK) {
        if (!this.changed) {
            if (this.supportUMengSDK != null) {
                this.changed = !this.supportUMengSDK.equals(supportUMengSDK);
            } else {
                this.changed = !(supportUMengSDK == null);
            }
        }

        this.supportUMengSDK = supportUMengSDK;
    }

    private Boolean supportNewReport;

    public Boolean getSupportNewReport() {
        return supportNewReport;
    }

    /**
     * Keeps null, unlike setNoSupportNewReport, which turns null into false; a profile missing
     * both keys therefore reads null here but false there after their setters run.
     */
    public void setSupportNewReport(Boolean supportNewReport) {
        if (!this.changed) {
            if (this.supportNewReport != null) {
                this.changed = !this.supportNewReport.equals(supportNewReport);
            } else {
                this.changed = !(supportNewReport == null);
            }
        }

        this.supportNewReport = supportNewReport;
    }

    /**
     * 手机/PAD是否有返回键
     */
    private Boolean supportBackKey;

    public Boolean getSupportBackKey() {
        return supportBackKey;
    }

    /**
     * With no default, a null field and a null argument leave changed untouched, while null
     * meeting any value on either side raises it.
     */
    public void setSupportBackKey(Boolean supportBackKey) {
        //不对该字段进行默认值附值
        if (!this.changed) {
            if (this.supportBackKey != null) {
                this.changed = !this.supportBackKey.equals(supportBackKey);
            } else {
                this.changed = !(supportBackKey == null);
            }
        }

        this.supportBackKey = supportBackKey;
    }

    private Boolean supportOpenPower;

    public Boolean getSupportOpenPower() {
        return supportOpenPower;
    }

    /**
     * Same three-state comparison as setSupportBackKey: Boolean.equals on a set field, and a plain
     * null test on an unset one.
     */
    public void setSupportOpenPower(Boolean supportOpenPower) {
        //不对该字段进行默认值附值
        if (!this.changed) {
            if (this.supportOpenPower != null) {
                this.changed = !this.supportOpenPower.equals(supportOpenPower);
            } else {
                this.changed = !(supportOpenPower == null);
            }
        }
        this.supportOpenPower = supportOpenPower;
    }

    private Boolean supportPDFFile;

    public Boolean getSupportPDFFile() {
        return supportPDFFile;
    }

    /**
     * After the null-to-false step, the else branch always yields true, so the first write into an
     * unset field marks changed whatever value it stores.
     */
    public void setSupportPDFFile(Boolean supportPDFFile) {
        if (supportPDFFile == null) {
            supportPDFFile = false;
        }
        if (!this.changed) {
            if (this.supportPDFFile != null) {
                this.changed = this.supportPDFFile.booleanValue() != supportPDFFile.booleanValue();
            } else {
                this.changed = !(supportPDFFile == null);
            }
        }
        this.supportPDFFile = supportPDFFile;
    }

    public Boolean getSupportNativeStream() {
        return supportNativeStream;
    }

    /**
     * Defaulted flag: null becomes false, then Boolean.equals against a set field decides; an
     * unset field always marks changed.
     */
    public void setSupportNativeStream(Boolean supportNativeStream) {
        supportNativeStream = supportNativeStream == null ? false : supportNativeStream;
        if (!this.changed) {
            if (this.supportNativeStream != null) {
                this.changed = !this.supportNativeStream.equals(supportNativeStream);
            } else {
                this.changed = true;
            }
        }
        this.supportNativeStream = supportNativeStream;
    }

    /**
     * Returns the fastjson text of this profile, which fromJSON can parse back. Fields annotated
     * not to serialize, and the static fields, are left out of the output.
     */
    @Override
    @NonNull
    public String toString() {
        return JSON.toJSONString(this);
    }
}
