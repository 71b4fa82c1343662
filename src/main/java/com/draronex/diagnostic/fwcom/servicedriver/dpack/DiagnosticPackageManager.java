/*
 * Manages a diagnostic-package service connection and provides static helpers that search package
 * menu trees and build dependency summaries for link packages. Instance methods send named
 * "draronex.dpack.*" requests through one PackageServiceClient. Answers arrive later in
 * onServiceResult, which unpacks the notification and forwards it to the PackageCallbacks given at
 * construction. The disposed flag is shared by all three listener callbacks, so once dispose has
 * run no callback reaches the caller. The static helpers walk DiagnosticPackageMenuNode trees
 * depth-first and look for link.txt or link.json in a package's version directory to decide
 * whether and how dependency summaries are filled.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.DateFormatter;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.files.FileUtils;
import app.filters.TypedFileFilter;
import app.firmware.SubFileComparator;
import app.service.ServiceClient;
import app.service.ServiceClientListener;
import R.StringHelper;

import app.packages.LinkInfo;
import app.packages.LinkType;

public class DiagnosticPackageManager implements ServiceClientListener {
    /**
     * Application metadata key whose long value becomes the service client's id in the
     * constructor.
     */
    private static final String CLIENT_ID_NAME = "diagnostic_package_manager_client_id";
    private static final String TAG = "DPM";
    public static final String PACKAGE_SCHEMA_V1 = "SchemaV1";
    public static final String PACKAGE_SCHEMA_V2 = "SchemaV2";
    public static final String PERMISSION_WRITE_STORAGE = "diagnostic.permission.WRITE_STORAGE";
    public static final String PERMISSION_ACCESS_NETWORK = "diagnostic.permission.ACCESS_NETWORK";
    /**
     * The single channel for every request this manager sends; it is created and connected in the
     * constructor and disconnected in dispose.
     */
    private PackageServiceClient packageService;
    private Context context;
    private PackageCallbacks callbacks;
    /**
     * Last culture passed to setCulture, kept locally even when it is empty and so never sent to
     * the service.
     */
    private String culture;
    /**
     * Set once by dispose and read by every listener callback, so results that arrive after
     * disposal are dropped instead of reaching callbacks.
     */
    private AtomicBoolean disposed;

    /**
     * Registers this object as the client's listener, so connection events and results come back
     * through the three ServiceClientListener methods below.
     */
    public DiagnosticPackageManager(Context context, PackageCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
        this.packageService = new PackageServiceClient(context, "draronex.service.action.DIAGNOSTIC_PACKAGE", this, PackageServiceClient.MODE);
        // The tested literal is non-empty, so the name set here always resolves to
        // "PackageManager".
        this.packageService.setName(TextUtils.isEmpty("PackageManager") ? "DownloadServiceClient" : "PackageManager");
        this.packageService.setId(this.packageService.getApplicationLongMetadata(CLIENT_ID_NAME));
        // The flag is created before connect so that a connection callback never finds it missing.
        this.disposed = new AtomicBoolean(false);
        this.packageService.connect();
    }

    /**
     * Resolves each id in packages against the tree under node and keeps matches in the order of
     * the input list, so duplicate ids give duplicate entries. It returns null, never an empty
     * list, when packages is null or empty, node is null, or nothing matched.
     */
    public static List<DiagnosticPackageInfo> getPackagesFromNode(DiagnosticPackageMenuNode node, List<String> packages) {
        if (packages != null && packages.size() != 0) {
            if (node == null) {
                return null;
            } else {
                List<DiagnosticPackageInfo> list = new ArrayList<>();

                for (int i = 0; i < packages.size(); ++i) {
                    DiagnosticPackageInfo packageInfo = getPackageFromNode(node, packages.get(i));
                    if (packageInfo != null) {
                        list.add(packageInfo);
                    }
                }

                if (list.size() == 0) {
                    return null;
                } else {
                    return list;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Array form of the list overload with the same null rules. It collects matches into a
     * temporary list and copies them into an exactly sized array.
     */
    public static DiagnosticPackageInfo[] getPackagesFromNode(DiagnosticPackageMenuNode node, String[] packages) {
        if (packages != null && packages.length != 0) {
            if (node == null) {
                return null;
            } else {
                List<DiagnosticPackageInfo> list = new ArrayList();

                for (int i = 0; i < packages.length; ++i) {
                    DiagnosticPackageInfo packageInfo = getPackageFromNode(node, packages[i]);
                    if (packageInfo != null) {
                        list.add(packageInfo);
                    }
                }

                if (list.size() == 0) {
                    return null;
                } else {
                    DiagnosticPackageInfo[] packageInfos = new DiagnosticPackageInfo[list.size()];
                    list.toArray(packageInfos);
                    list.clear();
                    return packageInfos;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Depth-first search. A folder node tries its children in iteration order and returns the
     * first non-null match. Any other node matches only when its package info's application id
     * equals applicationId. A null or empty id, a null node, or an empty folder gives null.
     */
    public static DiagnosticPackageInfo getPackageFromNode(DiagnosticPackageMenuNode node, String applicationId) {
        if (TextUtils.isEmpty(applicationId)) {
            return null;
        } else if (node == null) {
            return null;
        } else {
            DiagnosticPackageInfo info = null;
            if (node.getType() == DiagnosticPackageMenuNode.NODE_FOLDER) {
                if (node.getChildren() == null || node.getChildren().size() == 0) {
                    return info;
                }

                Iterator iterator = node.getChildren().iterator();

                // The loop exits either when the children run out, returning the last null result,
                // or as soon as a child subtree yields a package.
                do {
                    if (!iterator.hasNext()) {
                        return info;
                    }

                    DiagnosticPackageMenuNode childNode = (DiagnosticPackageMenuNode) iterator.next();
                    info = getPackageFromNode(childNode, applicationId);
                } while (info == null);

                return info;
            } else if (applicationId.equals(node.getPackageInfo().getApplicationId())) {
                return node.getPackageInfo();
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the first node whose text is exactly "Vehicles", checking the node itself first and
     * then each child before descending into it. The match is case-sensitive.
     */
    public static DiagnosticPackageMenuNode getVehiclesNode(DiagnosticPackageMenuNode node) {
        if (node == null) {
            return null;
        } else if (node.getText().equals("Vehicles")) {
            return node;
        } else if (node.getChildren() == null || node.getChildren().size() == 0) {
            return null;
        } else {
            DiagnosticPackageMenuNode childNode = null;
            Iterator iterator = node.getChildren().iterator();

            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                childNode = (DiagnosticPackageMenuNode) iterator.next();
                if (childNode.getText().equals("Vehicles")) {
                    return childNode;
                }

                // The recursive call also re-checks the child's own text, so the check just above
                // only lets a direct child match before its subtree is searched.
                childNode = getVehiclesNode(childNode);
            } while (childNode == null);

            return childNode;
        }
    }

    /**
     * Mirrors getPackageFromNode but returns the matching leaf node rather than its package info,
     * using the same depth-first order and null cases.
     */
    public static DiagnosticPackageMenuNode getPackageNodeFromNode(DiagnosticPackageMenuNode node, String applicationId) {
        if (TextUtils.isEmpty(applicationId)) {
            return null;
        } else if (node == null) {
            return null;
        } else {
            DiagnosticPackageMenuNode node2 = null;
            if (node.getType() == DiagnosticPackageMenuNode.NODE_FOLDER) {
                if (node.getChildren() == null || node.getChildren().size() == 0) {
                    return node2;
                }

                Iterator iterator = node.getChildren().iterator();

                do {
                    if (!iterator.hasNext()) {
                        return node2;
                    }

                    DiagnosticPackageMenuNode childNode = (DiagnosticPackageMenuNode) iterator.next();
                    node2 = getPackageNodeFromNode(childNode, applicationId);
                } while (node2 == null);

                return node2;
            } else if (applicationId.equals(node.getPackageInfo().getApplicationId())) {
                return node;
            } else {
                return null;
            }
        }
    }

    /**
     * Visits every descendant of topNode. For each NODE_APP leaf whose package has schema
     * "SchemaV1", it rebuilds that package's dependency summaries, resolving dependency ids
     * against packageNode. Folders are recursed into, and nodes of other types or with no package
     * info are skipped.
     */
    public static void appendDependencySummary(DiagnosticPackageMenuNode topNode, DiagnosticPackageMenuNode packageNode) {
        if (topNode != null && packageNode != null) {
            DiagnosticPackageInfo packageInfo;
            if (topNode.getType() == DiagnosticPackageMenuNode.NODE_FOLDER) {
                if (topNode.getChildren() == null || topNode.getChildren().size() == 0) {
                    return;
                }

                Iterator iterator = topNode.getChildren().iterator();

                while (iterator.hasNext()) {
                    DiagnosticPackageMenuNode childNode = (DiagnosticPackageMenuNode) iterator.next();
                    appendDependencySummary(childNode, packageNode);
                }
            } else {
                if (topNode.getType() != DiagnosticPackageMenuNode.NODE_APP) {
                    return;
                }

                packageInfo = topNode.getPackageInfo();
                if (packageInfo == null) {
                    return;
                }

                String schema = packageInfo.getSchema();
                // The literal equals PACKAGE_SCHEMA_V1, so packages of any other schema, including
                // SchemaV2, keep whatever summaries they already had.
                if (!schema.equals("SchemaV1")) {
                    return;
                }

                appendDependencySummary(packageNode, packageInfo);
            }
        }
    }

    /**
     * getLinkInfo returns null, TEXT or JSON, so only packages with dependencies whose newest
     * version directory holds link.json, and no link.txt, reach the summary builder.
     */
    public static void appendDependencySummary(DiagnosticPackageMenuNode menuNode, DiagnosticPackageInfo packageInfo) {
        LinkInfo linkInfo = getLinkInfo(packageInfo);
        if (linkInfo != null) {
            // packages linked through link.txt get no summaries
            if (linkInfo.type != LinkType.TEXT) {
                appendDependencySummaryLow(menuNode, packageInfo);
            }
        }
    }

    /**
     * Builds one DependencySummary per dependency found in menuNode and stores them on
     * packageInfo. If no dependency id resolves, it returns without touching the package's
     * existing summaries.
     */
    public static void appendDependencySummaryLow(DiagnosticPackageMenuNode menuNode, DiagnosticPackageInfo packageInfo) {
        List<DiagnosticPackageInfo.DependencySummary> dependencySummaryList = new ArrayList<>();
        DiagnosticPackageInfo[] dependencyInfos = getPackagesFromNode(menuNode, packageInfo.getDependencies());
        if (dependencyInfos != null && dependencyInfos.length != 0) {
            JSONArray array = null;
            LinkInfo linkInfo = getLinkInfo(packageInfo);
            if (linkInfo != null) {
                // Only a link.json file is parsed. With no link info or another type, array stays
                // null and summaries carry just the dependency's own fields.
                if (linkInfo.type == LinkType.JSON) {
                    String path = linkInfo.path + File.separator;
                    File linkJsonFile = new File(path);

                    // The file is decoded with the charset DataUtils picks for the package's
                    // selected culture, so translated link files are read in a culture-specific
                    // encoding.
                    String jsonFileCharset = DataUtils.getCharsetForLocale(packageInfo.getSelectedCulture());
                    String linkContent = FileUtils.readText(linkJsonFile, jsonFileCharset);

                    try {
                        if (!TextUtils.isEmpty(linkContent)) {
                            // Only a top-level JSON array is accepted. A single object, or text
                            // that fails to parse, is logged and leaves array null, so the
                            // summaries are still built without link overrides.
                            if (linkContent.trim().startsWith("[")) {
                                array = new JSONArray(linkContent);
                            } else {
                                new JSONObject(linkContent);
                                // a link file holding a single object is not handled
                                throw new JSONException("link file is not an array");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Shared across all dependencies, so each showmenu label is applied to at most one
            // dependency, namely the first in dependency order whose entry carries it.
            List<String> showmenuList = null;

            for (int i = 0; i < dependencyInfos.length; ++i) {
                DiagnosticPackageInfo stepInfo = dependencyInfos[i];
                DiagnosticPackageInfo.DependencySummary dependencySummary = new DiagnosticPackageInfo.DependencySummary();
                dependencySummary.id = stepInfo.getApplicationId();
                dependencySummary.version = stepInfo.getVersionName();
                dependencySummary.text = stepInfo.getText();
                dependencySummary.iconPath = stepInfo.getIconPath();
                dependencySummary.keywords = stepInfo.getKeywords();
                dependencySummary.funcPdfPath = stepInfo.getFuncPdfPath();
                // The region is the name of the directory that contains the install path. For
                // example, "/store/EU/abc" gives parent "/store/EU" and region "EU".
                String installPath = stepInfo.getInstallPath();
                if (!TextUtils.isEmpty(installPath)) {
                    File filePath = new File(installPath);
                    filePath = new File(filePath.getParent());
                    String rootPath = filePath.getName();
                    dependencySummary.region = rootPath;
                }

                if (array != null) {
                    // Entries are scanned in file order and matched by a "path" ending in "/" plus
                    // the dependency id. A matching "vehicle" is written on every hit, so a later
                    // entry overrides an earlier one until the scan stops.
                    for (int j = 0; j < array.length(); ++j) {
                        try {
                            JSONObject step = array.getJSONObject(j);
                            if (!step.isNull("path")) {
                                String path2 = step.getString("path");
                                if (path2.endsWith("/" + dependencySummary.id) && !step.isNull("vehicle")) {
                                    dependencySummary.vehicle = step.getString("vehicle");
                                }

                                if (path2.endsWith("/" + dependencySummary.id) && !step.isNull("showmenu")) {
                                    String showmenu = step.getString("showmenu");
                                    if (showmenuList == null) {
                                        showmenuList = new ArrayList<>();
                                    }

                                    // The first unused showmenu label replaces the dependency's
                                    // text, clears its PDF path, takes the link package's own
                                    // version instead of the dependency's, and stops the scan for
                                    // this dependency. A label already taken is skipped and the
                                    // scan continues.
                                    if (!showmenuList.contains(showmenu)) {
                                        dependencySummary.text = showmenu;
                                        dependencySummary.funcPdfPath = "";
                                        dependencySummary.version = packageInfo.getVersionName();
                                        String menu = step.isNull("menu") ? "" : step.getString("menu");
                                        dependencySummary.menu = menu;
                                        showmenuList.add(showmenu);
                                        break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                dependencySummaryList.add(dependencySummary);
            }

            if (showmenuList != null && showmenuList.size() > 0) {
                showmenuList.clear();
            }

            DiagnosticPackageInfo.DependencySummary[] dependencySummaries = new DiagnosticPackageInfo.DependencySummary[dependencySummaryList.size()];
            dependencySummaryList.toArray(dependencySummaries);
            // Existing summaries are cleared before the link.txt check, so the return below leaves
            // the package with no summaries at all rather than stale ones.
            if (packageInfo.getDependencySummaries() != null) {
                packageInfo.setDependencySummaries((DiagnosticPackageInfo.DependencySummary[]) null);
            }

            String installPath = packageInfo.getInstallPath();
            // This path uses the package's current version name, whereas getLinkInfo looked in the
            // directory chosen by getNewestPackageVersionDir. The two may therefore point at
            // different directories.
            String linkTxt = installPath + File.separator + packageInfo.getVersionName() + File.separator + "link.txt";
            if (FileUtils.isPathUsable(linkTxt)) {
                return;
            }

            packageInfo.setDependencySummaries(dependencySummaries);
            return;
        }

    }

    /**
     * Returns null for packages without dependencies or without any version directory. Otherwise
     * it looks in the chosen version directory and prefers link.txt over link.json when both
     * exist. The returned path is absolute.
     */
    public static LinkInfo getLinkInfo(DiagnosticPackageInfo packageInfo) {
        if (!isLinkPackage(packageInfo)) {
            return null;
        } else {
            String installPath = packageInfo.getInstallPath();
            File linkJsonFile = getNewestPackageVersionDir(installPath);
            if (linkJsonFile == null) {
                return null;
            } else {
                File f = new File(linkJsonFile.getPath() + File.separator + "link.txt");
                LinkInfo linkInfo;
                if (f.exists() && f.isFile()) {
                    linkInfo = new LinkInfo();
                    linkInfo.path = f.getAbsolutePath();
                    linkInfo.type = LinkType.TEXT;
                    return linkInfo;
                } else {
                    f = new File(linkJsonFile.getPath() + File.separator + "link.json");
                    if (f.exists() && f.isFile()) {
                        linkInfo = new LinkInfo();
                        linkInfo.path = f.getAbsolutePath();
                        linkInfo.type = LinkType.JSON;
                        return linkInfo;
                    } else {
                        return null;
                    }
                }
            }
        }
    }

    /**
     * Same directory lookup as getLinkInfo, but only reports whether link.txt is present as a
     * regular file.
     */
    public static boolean hasLinkTxtFile(DiagnosticPackageInfo packageInfo) {
        if (!isLinkPackage(packageInfo)) {
            return false;
        } else {
            String installPath = packageInfo.getInstallPath();
            File linkJsonFile = getNewestPackageVersionDir(installPath);
            if (linkJsonFile == null) {
                return false;
            }
            File f = new File(linkJsonFile.getPath() + File.separator + "link.txt");
            return f.exists() && f.isFile();
        }
    }

    /**
     * Same lookup and precedence as getLinkInfo, with NONE standing in for its null results.
     */
    public static LinkType getLinkType(DiagnosticPackageInfo packageInfo) {
        if (!isLinkPackage(packageInfo)) {
            return LinkType.NONE;
        } else {
            String installPath = packageInfo.getInstallPath();
            File linkJsonFile = getNewestPackageVersionDir(installPath);
            if (linkJsonFile == null) {
                return LinkType.NONE;
            }
            File f = new File(linkJsonFile.getPath() + File.separator + "link.txt");
            if (f.exists() && f.isFile()) {
                return LinkType.TEXT;
            } else {
                f = new File(linkJsonFile.getPath() + File.separator + "link.json");
                return f.exists() && f.isFile() ? LinkType.JSON : LinkType.NONE;
            }
        }
    }

    /**
     * An empty culture is passed on as is.
     */
    public synchronized boolean getPackageTree() {
        return this.getPackageTree("");
    }

    /**
     * Sends an asynchronous request. The tree itself comes back later through onPackageTree in
     * onServiceResult, and the boolean is only what the client's call reports.
     */
    public synchronized boolean getPackageTree(String displayCulture) {
        return this.packageService.call("draronex.dpack.getpackagetree", "", displayCulture);
    }

    public synchronized boolean getPackageInfo(String applicationId) {
        return this.getPackageInfo(applicationId, "");
    }

    /**
     * An empty id is rejected locally without sending anything. The package info arrives later
     * through onPackageInfo.
     */
    public synchronized boolean getPackageInfo(String applicationId, String displayCulture) {
        if (TextUtils.isEmpty(applicationId)) {
            return false;
        } else {
            return this.packageService.call("draronex.dpack.getpackage", applicationId, displayCulture);
        }
    }

    /**
     * Arguments are comma-separated fields: source URI, culture (empty when null), "1" or "0" for
     * installUpdate, then app's toString encoded as Base64 from UTF-8 bytes. When app is null or
     * prints as empty, the last field is left empty, so for example "pkg.zip", "en", true and null
     * give "pkg.zip,en,1,". Progress and results come back through onServiceResult.
     */
    public boolean install(String sourceUri, String displayCulture, boolean installUpdate, Object app) {
        if (TextUtils.isEmpty(sourceUri)) {
            return false;
        } else {
            displayCulture = TextUtils.isEmpty(displayCulture) ? "" : displayCulture;
            String arguments = StringHelper.newBuilderTwo(sourceUri, ",").append(displayCulture).append(",").append(installUpdate ? "1" : "0").toString();
            if (app != null) {
                String strArg = app.toString();
                if (!TextUtils.isEmpty(strArg)) {
                    StringBuilder builder = StringHelper.newBuilderTwo(arguments, ",");
                    if (!TextUtils.isEmpty(strArg)) {
                        // Base64 keeps any commas in app's text from being read as field
                        // separators by the receiver of this comma-joined string.
                        byte[] bytes = strArg.getBytes(StandardCharsets.UTF_8);
                        bytes = Base64.encode(bytes, Base64.DEFAULT);
                        strArg = new String(bytes, StandardCharsets.UTF_8);
                    }

                    builder.append(strArg);
                    arguments = builder.toString();
                } else {
                    arguments = StringHelper.concat(arguments, ",");
                }
            } else {
                arguments = StringHelper.concat(arguments, ",");
            }

            return this.packageService.call("draronex.dpack.install", arguments, "");
        }
    }

    /**
     * An empty or null id is rejected locally and returns false without calling the service.
     */
    public synchronized boolean uninstall(String applicationId) {
        return TextUtils.isEmpty(applicationId) ? false : this.packageService.call("draronex.dpack.uninstall", applicationId, "");
    }

    /**
     * Sends the id and the current local time joined by a comma, formatted as "yyyy-MM-dd
     * HH:mm:ss". The service's answer to this request is ignored by onServiceResult.
     */
    public synchronized boolean registerPackageLaunched(String applicationId) {
        DateFormat format = DateFormatter.createFormat("yyyy-MM-dd HH:mm:ss");
        String ts = format.format(new Date());
        return this.packageService.call("draronex.dpack.run", applicationId + "," + ts, "");
    }

    /**
     * The answer to this request is also ignored by onServiceResult.
     */
    public synchronized boolean registerPackageStopped(String applicationId) {
        return this.packageService.call("draronex.dpack.stop", applicationId, "");
    }

    /**
     * The flag is set before disconnecting, so if disconnect reports back through
     * onServiceDisconnected, the callbacks are not told. After this call no listener callback
     * reaches callbacks.
     */
    public void dispose() {
        this.disposed.set(true);
        if (this.packageService != null) {
            this.packageService.disconnect();
        }

    }

    /**
     * A package counts as a link package purely by having a non-empty dependency array. Link files
     * are not checked here.
     */
    public static boolean isLinkPackage(DiagnosticPackageInfo packageInfo) {
        if (packageInfo == null) {
            return false;
        } else {
            return packageInfo.getDependencies() != null && packageInfo.getDependencies().length != 0;
        }
    }

    /**
     * Lists entries of searchPath accepted by TypedFileFilter(7), sorts them with
     * SubFileComparator(1) when there are several, and returns the first. The result is null when
     * listFiles finds nothing or returns null, as it does for a path that is not a readable
     * directory.
     */
    public static File getNewestPackageVersionDir(String searchPath) {
        File folder = new File(searchPath);
        File[] folders = folder.listFiles(new TypedFileFilter(7));
        if (folders != null && folders.length != 0) {
            if (folders.length > 1) {
                Arrays.sort(folders, new SubFileComparator(1));
            }

            return folders[0];
        } else {
            return null;
        }
    }

    @Override
    public void onServiceDisconnected(ServiceClient connection) {
        if (!this.disposed.get()) {
            if (this.callbacks != null) {
                this.callbacks.onDisconnected();
            }

        }
    }

    @Override
    public void onServiceResult(ServiceClient connection, ServiceInvokeNotification notification) {
        if (!this.disposed.get()) {
            // Results are expected to be DiagnosticPackageServiceNotification instances. The
            // service name decides which callback, if any, receives them.
            DiagnosticPackageServiceNotification sdNotification = (DiagnosticPackageServiceNotification) notification;
            if (sdNotification != null) {
                String serviceName = sdNotification.getServiceName();
                switch (serviceName) {
                    case "draronex.dpack.getpackage": {
                        if (this.callbacks != null) {
                            DiagnosticPackageInfo packageInfo = sdNotification.getPackageInfo();
                            this.callbacks.onPackageInfo(packageInfo, sdNotification);
                        }
                        break;
                    }
                    // Install and uninstall results share one branch, and the event's action
                    // decides between them. Any action other than "Install" is reported as an
                    // uninstall result.
                    case "draronex.dpack.install":
                    case "draronex.dpack.uninstall": {
                        DiagnosticPackageInstallerEventArguments eventArguments = sdNotification.getEventArguments();
                        if (this.callbacks != null && eventArguments != null) {
                            String id = eventArguments.getAppId();
                            boolean isUpdate = eventArguments.isPartialUpdate();
                            if (eventArguments.getAction().equals("Install")) {
                                if (eventArguments.getActionStatus().equals("COMPLETED")) {
                                    // Only completed INSTALL_LOCAL or INSTALL_NORMAL events become
                                    // install results, with success meaning error code 0. Other
                                    // completed categories go to onOtherCompleted, and statuses
                                    // other than COMPLETED, PREPARING and PROGRESS are dropped.
                                    if (eventArguments.getActionCategory().equals("INSTALL_LOCAL") || eventArguments.getActionCategory().equals("INSTALL_NORMAL")) {
                                        this.callbacks.onInstallResult(id, eventArguments.getUri(), isUpdate, eventArguments.getErrorCode() == 0, eventArguments.getErrorCode(), eventArguments.getErrorText());
                                    } else {
                                        this.callbacks.onOtherCompleted(eventArguments);
                                    }
                                } else if (eventArguments.getActionStatus().equals("PREPARING")) {
                                    this.callbacks.onInstallPreparing(eventArguments);
                                } else if (eventArguments.getActionStatus().equals("PROGRESS")) {
                                    this.callbacks.onInstallProgress(eventArguments);
                                }
                            } else {
                                // Unlike onInstallResult, the success flag comes last here, after
                                // the error code and text.
                                this.callbacks.onUninstallResult(eventArguments.getAppId(), eventArguments.getErrorCode(), eventArguments.getErrorText(), eventArguments.getErrorCode() == 0);
                            }
                        }
                        break;
                    }
                    case "draronex.dpack.getpackagetree": {
                        if (this.callbacks != null) {
                            DiagnosticPackageMenuNode node = sdNotification.getTree();
                            this.callbacks.onPackageTree(node, sdNotification);
                        }
                        break;
                    }
                    // Answers for setculture, run, stop and any unknown service name end here
                    // without reaching callbacks.
                    default:
                        break;
                }

            }
        }
    }

    @Override
    public void onServiceConnected(ServiceClient connection) {
        if (!this.disposed.get()) {
            if (this.callbacks != null) {
                this.callbacks.onConnected();
            }

        }
    }

    /**
     * The value is always stored, but the service is only told when it is non-empty. Clearing the
     * culture locally therefore leaves the service's previous culture in place.
     */
    public void setCulture(String culture) {
        this.culture = culture;
        if (!TextUtils.isEmpty(culture)) {
            this.packageService.call("draronex.dpack.setculture", culture, "");
        }
    }

    public String getCulture() {
        return this.culture;
    }

    public Context getContext() {
        return this.context;
    }
}
