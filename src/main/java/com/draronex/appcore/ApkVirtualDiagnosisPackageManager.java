/*
 * Lists a few standalone Android apps, plus an ECU_PICT folder, as virtual diagnosis packages so
 * they appear beside real ones. appendApkVirtualPackages picks the entries from the model and user
 * profiles. Each build method fills a DiagnosticPackageInfo whose entry assembly is a download URL
 * found through detectOBDPreviewDownloadUrl, or the folder path for ECU_PICT. URLs are shared
 * through static fields and a static per-type cache. runVirtualPackage maps a virtual code to an
 * installed package name and launches that app, and killExclusiveApps sends a broadcast naming the
 * OBD preview package.
 */
package com.draronex.appcore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.draronex.dcloud.ResourceCloudService;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApkVirtualDiagnosisPackageManager {
    public static final String VIRTUAL_PACKAGE_CODE_OBD_PREVIEW = "LXH_VIR_OBDPREVIEW";
    public static final String VIRTUAL_PACKAGE_CODE_SCREENRECORDER = "LXH_VIR_SCREENRECORDER";
    public static final String VIRTUAL_PACKAGE_CODE_PDF_READER = "LXH_VIR_PDF_READER";
    public static final String VIRTUAL_PACKAGE_CODE_ECU_PICT = "ECU_PICT";
    private static final String VIRTUAL_PACKAGE_NAME_OBD_PREVIEW = "com.ralmezo.padpreview";
    private static final String VIRTUAL_PACKAGE_NAME_OBD_PREVIEW_CODE = "PADOBDPRE_APP_AND";
    private static final String VIRTUAL_PACKAGE_NAME_SCREENRECORDER = "com.communication.endoscope";
    private static final String VIRTUAL_PACKAGE_NAME_PDF_READER_CODE_PS701PRO = "PS701PROPdfReader_APP_AND";//PDF阅读器对应PAD型号
    private static final String VIRTUAL_PACKAGE_NAME_PDF_READER_CODE_A30PRO = "A30PROPdfReader_APP_AND";//PDF阅读器对应PAD型号
    private static final String VIRTUAL_PACKAGE_NAME_SCREENRECORDER_CODE = "diagnosisEndoscope_APP_AND";
    private static final String VIRTUAL_PACKAGE_NAME_PDF_READER = "com.diagnosishelper.A30ProPdfReader";
    /**
     * Cache of cloud lookups keyed by resource type code; an entry is only stored when its code is
     * 0, so a hit is returned without a new request.
     */
    private static Map<String, StateResult<String>> cloudResources = new HashMap<>();
    /* 下面的是资源库获取到的地址 */
    private static String URL_OBD_PREVIEW = null;
    /**
     * The last URL found for each app; once non-empty it is passed back as storeUrl, so later
     * builds skip both the cache and the cloud.
     */
    private static String URL_SCREENRECORDER = null;
    private static String URL_PDF_READER = null;

    public static DiagnosticPackageInfo buildEndoscopePackageInfo(ApplicationContext context) {
        DiagnosticPackageInfo p = new DiagnosticPackageInfo();
        // The first call may block on the cloud request; the result is written back so later calls
        // reuse it.
        URL_SCREENRECORDER = detectOBDPreviewDownloadUrl(context, VIRTUAL_PACKAGE_NAME_SCREENRECORDER_CODE, URL_SCREENRECORDER);
        p.setEntryAssembly(URL_SCREENRECORDER);
        p.setApplicationId(VIRTUAL_PACKAGE_CODE_SCREENRECORDER);
        p.setSelectedCulture(context.getEnvironmentBuilder()
                .getEnvironment()
                .getSettings()
                .getUserProfile()
                .getCulture());
        p.setIconPath("ignored");
        return p;
    }

    public static DiagnosticPackageInfo buildOBDPreviewPackageInfo(ApplicationContext context) {
        DiagnosticPackageInfo p = new DiagnosticPackageInfo();
        // Same pattern as the endoscope entry: resolve once, then keep the URL in the static
        // field.
        URL_OBD_PREVIEW = detectOBDPreviewDownloadUrl(context, VIRTUAL_PACKAGE_NAME_OBD_PREVIEW_CODE, URL_OBD_PREVIEW);
        p.setEntryAssembly(URL_OBD_PREVIEW);
        p.setApplicationId(VIRTUAL_PACKAGE_CODE_OBD_PREVIEW);
        p.setSelectedCulture(context.getEnvironmentBuilder()
                .getEnvironment()
                .getSettings()
                .getUserProfile()
                .getCulture());
        p.setIconPath("ignored");
        return p;
    }

    public static DiagnosticPackageInfo buildPDFReaderPackageInfo(ApplicationContext context) {
        DiagnosticPackageInfo p = new DiagnosticPackageInfo();
        // The device model picks which PDF reader resource code to query, defaulting to the A30PRO
        // code.
        String model = DeviceCompat.getModel(context.getContext());
        String targetPadCode = VIRTUAL_PACKAGE_NAME_PDF_READER_CODE_A30PRO;
        // The match ignores case: a model of "ps701pro" becomes "PS701PRO" and selects the
        // PS701PRO code, while an empty or other model keeps A30PRO.
        if(!TextUtils.isEmpty(model)&&model.toUpperCase().equals("PS701PRO")){
            targetPadCode = VIRTUAL_PACKAGE_NAME_PDF_READER_CODE_PS701PRO;
        }
        // URL_PDF_READER is one field for both codes, so once it is set it is returned whatever
        // model is passed later.
        URL_PDF_READER = detectOBDPreviewDownloadUrl(context, targetPadCode, URL_PDF_READER);
        p.setEntryAssembly(URL_PDF_READER);
        p.setApplicationId(VIRTUAL_PACKAGE_CODE_PDF_READER);
        p.setSelectedCulture(context.getEnvironmentBuilder()
                .getEnvironment()
                .getSettings()
                .getUserProfile()
                .getCulture());
        p.setIconPath("ignored");
        return p;
    }

    public static DiagnosticPackageInfo buildECUPICTPackageInfo(ApplicationContext context, String path) {
        DiagnosticPackageInfo p = new DiagnosticPackageInfo();
        // ECU_PICT needs no download; its entry assembly is the local folder path given by the
        // caller.
        p.setEntryAssembly(path);
        p.setApplicationId(VIRTUAL_PACKAGE_CODE_ECU_PICT);
        p.setSelectedCulture(context.getEnvironmentBuilder()
                .getEnvironment()
                .getSettings()
                .getUserProfile()
                .getCulture());
        p.setIconPath("ignored");
        return p;
    }

    /**
     * Synchronized so concurrent callers wait rather than sending duplicate requests for the same
     * type. A non-empty storeUrl is returned unchanged; otherwise the cache is consulted, then the
     * cloud.
     */
    public synchronized static String detectOBDPreviewDownloadUrl(ApplicationContext context, String type, String storeUrl) {
        // Only look up the cache or the cloud when no url is known yet
        if (storeUrl == null || TextUtils.isEmpty(storeUrl)) {
            StateResult<String> res = null;
            if (cloudResources.containsKey(type))
                res = cloudResources.get(type);
            // A cached result can only hold code 0, so this returns its data directly.
            if (res != null && res.code == 0) {
                return res.data;
            } else {
                ResourceCloudService resourceCloudService =
                        new ResourceCloudService(context.getEnvironmentBuilder().getEnvironment().getSettings().
                                getModelProfile().getCloudResRequestUri());
                resourceCloudService.setTest(context.getEnvironmentBuilder().getEnvironment().isDebug());
                // The two numeric arguments are passed to checkLatestResource as given.
                res = resourceCloudService.checkLatestResource(type, 2000, 5000);
                // On a null result or non-zero code nothing is cached and storeUrl comes back null
                // or empty, so the next call asks the cloud again.
                if (res != null &&
                        res.code == 0) {
                    storeUrl = res.data;
                    cloudResources.put(type, res);
                }
            }
        }

        return storeUrl;
    }

    /**
     * Entries are added in a fixed order: OBD preview, endoscope, ECU_PICT, PDF reader. Each is
     * included only when its own condition holds.
     */
    public static List<DiagnosticPackageInfo> appendApkVirtualPackages(ApplicationContext context) {
        List<DiagnosticPackageInfo> vps = new ArrayList<DiagnosticPackageInfo>();
        ModelProfile profile = context.getEnvironmentBuilder()
                .getEnvironment()
                .getSettings()
                .getModelProfile();
        UserProfile p = context.getEnvironmentBuilder()
                .getEnvironment()
                .getSettings()
                .getUserProfile();

        // The culture must equal "zh-CN" exactly; for example "en-US" hides the OBD preview even
        // on a supporting model.
        boolean showOBDPreview = profile.getSupportOBDPreview()
                && "zh-CN".equals(p.getCulture());

        // 刷写版本取消这些应用
        if (!ModelProfile.isDiagnosisEcuFlash()) {
            if (showOBDPreview) {
                vps.add(buildOBDPreviewPackageInfo(context));
            }

            // getSupportEndoscope can return null, which counts as unsupported.
            if (profile.getSupportEndoscope() != null && profile.getSupportEndoscope()) {
                vps.add(buildEndoscopePackageInfo(context));
            }
        }
        // ECU_PICT 目录存在则显示，否则不显示
        String rootPath = "";
        // Debug builds look for ECU_PICT under the external package root, release builds under the
        // installed package root.
        if (context.getEnvironmentBuilder().getEnvironment().isDebug())
            rootPath = DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context.getContext());
        else
            rootPath = DiagnosticPackageFileManager.getInstalledPackageRoot(context.getContext());
        File pdfReader = new File(rootPath + "/ECU_PICT");
        if (pdfReader.exists()) {
            vps.add(buildECUPICTPackageInfo(context, pdfReader.getAbsolutePath()));
        }
        // A null A30 series flag counts as false.
        if (profile.getA30SeriesApp()!=null && profile.getA30SeriesApp()) {
            vps.add(buildPDFReaderPackageInfo(context));
        }

        return vps;
    }

    /**
     * Returns true only when the code maps to an installed app and a launch was attempted.
     * ECU_PICT and unknown codes return false.
     */
    public static boolean runVirtualPackage(Context context, String applicationId) {
        if (TextUtils.isEmpty(applicationId)) {
            return false;
        }

        String virtualApkPackageName = "";

        if (applicationId.equals(VIRTUAL_PACKAGE_CODE_OBD_PREVIEW)) {
            virtualApkPackageName = VIRTUAL_PACKAGE_NAME_OBD_PREVIEW;
        } else if (applicationId.equals(VIRTUAL_PACKAGE_CODE_SCREENRECORDER)) {
            virtualApkPackageName = VIRTUAL_PACKAGE_NAME_SCREENRECORDER;
            int verison = AppUtils.getVersionCode(context, VIRTUAL_PACKAGE_NAME_SCREENRECORDER);
            // The screen recorder needs version code 4 or higher; with 3 installed this returns
            // false and nothing starts.
            if (verison < 4) {
                return false;
            }
        } else if (applicationId.equals(VIRTUAL_PACKAGE_CODE_PDF_READER)) {
            virtualApkPackageName = VIRTUAL_PACKAGE_NAME_PDF_READER;
        }
        if (TextUtils.isEmpty(virtualApkPackageName)) {
            return false;
        }

        // A missing app returns false, which lets the caller tell "not installed" from "launched".
        if (AppUtils.isPackageExists(context, virtualApkPackageName)) {
            launchOBDPreview(context, virtualApkPackageName);
            return true;
        }

        return false;
    }

    /**
     * 结束PAD上的独有应用
     */
    public static void killExclusiveApps(Context context) {
        String[] pkgs = {VIRTUAL_PACKAGE_NAME_OBD_PREVIEW};
        killAppsOnDraronexPadOnly(context, pkgs);
    }

    /**
     * Uses the same lookup as the build methods but does not write the URL back into the static
     * fields, so a repeat call relies on cloudResources. ECU_PICT and unknown ids give null.
     */
    public static String getVirtualPackageDownloadUrl(ApplicationContext context, String packageId) {
        if (TextUtils.isEmpty(packageId)) {
            return null;
        }
        if (packageId.equals(VIRTUAL_PACKAGE_CODE_OBD_PREVIEW)) {
            return detectOBDPreviewDownloadUrl(context, VIRTUAL_PACKAGE_NAME_OBD_PREVIEW_CODE, URL_OBD_PREVIEW);
        } else if (packageId.equals(VIRTUAL_PACKAGE_CODE_SCREENRECORDER)) {
            return detectOBDPreviewDownloadUrl(context, VIRTUAL_PACKAGE_NAME_SCREENRECORDER_CODE, URL_SCREENRECORDER);
        } else if (packageId.equals(VIRTUAL_PACKAGE_CODE_PDF_READER)) {
            String model = DeviceCompat.getModel(context.getContext());
            String type = VIRTUAL_PACKAGE_NAME_PDF_READER_CODE_A30PRO;
            if(!TextUtils.isEmpty(model)&&model.toUpperCase().equals("PS701PRO")){
                type = VIRTUAL_PACKAGE_NAME_PDF_READER_CODE_PS701PRO;
            }
            return detectOBDPreviewDownloadUrl(context,type, URL_PDF_READER);
        }
        return null;
    }

    public static boolean isApkVirtualDiagnosisPackage(String packageCode) {
        if (TextUtils.isEmpty(packageCode)) {
            return false;
        }

        // ECU_PICT is left out because it has no app behind it, only a local folder.
        return VIRTUAL_PACKAGE_CODE_OBD_PREVIEW.equals(packageCode)
                || VIRTUAL_PACKAGE_CODE_SCREENRECORDER.equals(packageCode)
                || VIRTUAL_PACKAGE_CODE_PDF_READER.equals(packageCode);
    }

    /**
     * Mirrors the mapping in runVirtualPackage: ECU_PICT and unknown ids give null.
     */
    public static String getVirtualPackageName(String packageId) {
        if (TextUtils.isEmpty(packageId)) {
            return null;
        }

        if (VIRTUAL_PACKAGE_CODE_OBD_PREVIEW.equals(packageId)) {
            return VIRTUAL_PACKAGE_NAME_OBD_PREVIEW;
        } else if (VIRTUAL_PACKAGE_CODE_SCREENRECORDER.equals(packageId)) {
            return VIRTUAL_PACKAGE_NAME_SCREENRECORDER;
        } else if (VIRTUAL_PACKAGE_CODE_PDF_READER.equals(packageId)) {
            return VIRTUAL_PACKAGE_NAME_PDF_READER;
        }

        return null;
    }

    private static boolean launchOBDPreview(Context context, String applicationId) {
        // Always reports true; openAppByPkgName does not signal launch failure.
        openAppByPkgName(applicationId, context);
        return true;
    }


    /**
     * 方法名: openAppByPkgName<br>
     * 功能描述: 通过应用的包名打开一个应用<br>
     * 输入参数: @param pck 要打开的应用包名<br>
     * 返回类型: boolean<br>
     */
    public static boolean openAppByPkgName(final String pck, Context context) {
        // Any exception is printed and swallowed, and the method returns true in every case.
        try {
            Intent intent = null;
            // 获取该应用的启动Intent
            PackageManager pm = context.getPackageManager();
            intent = pm.getLaunchIntentForPackage(pck);
            // 能否获取到值
            if (intent != null) {
                // The launcher intent is used only to learn the main activity class; a fresh
                // explicit intent is then built around it.
                String mainActivity = intent.getComponent().getClassName();
                intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK is needed because the context may not be an Activity;
                // RESET_TASK_IF_NEEDED brings an existing task of that app to a clean state.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(new ComponentName(pck, mainActivity));
                // The caller's package name is passed as the "dependPackage" extra.
                intent.putExtra("dependPackage", context.getPackageName());
                context.startActivity(intent);
            } else {
                // With no launch intent, the package name itself is used as the intent action.
                intent = new Intent();
                intent.setAction(pck);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("dependPackage", context.getPackageName());
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private static boolean killAppsOnDraronexPadOnly(Context context, String[] packages) {
        // An empty or null list sends no broadcast and counts as success.
        if (packages == null || packages.length == 0) {
            return true;
        }

        String packagesText = "";
        for (int i = 0; i < packages.length; i++) {
            packagesText += ";" + packages[i];
        }

        // Drops the leading separator: {"a","b"} builds ";a;b", which becomes "a;b".
        packagesText = packagesText.substring(1);

        try {
            Intent t = new Intent();
            t.setAction("com.ralmezo.repeltask");
            t.putExtra("repeltask", packagesText);
            context.sendBroadcast(t);
        } catch (Exception ex) {
            // Returns false only when sendBroadcast throws.
            return false;
        }

        return true;
    }
}
