/*
 * Queues package install and uninstall requests arriving as handler messages, then installs or
 * edits diagnostic packages and records them in a package cache chosen per culture. requestInstall
 * checks the archive path and posts message 0. handleMessage turns messages 0 and 1 into
 * InstallRequest objects, enqueues them under queueLock and calls processQueue, which uses the
 * busy flag to keep to a single BackgroundTask on a lazily built pool. doPackageInstallV1 unpacks
 * an archive in full or as a partial update, generates the license, parses or builds the package
 * record, and adds it to the cache. removeCulture and updateDependents change cache entries in
 * place, and notifyListeners sends completion events to the listeners.
 */
package app.install;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.localvin.VinFileFilter;
import com.draronex.diagnostic.dpack.InstallerUserState;
import com.draronex.diagnostic.dpack.cache.AbstractPackageCache;
import com.draronex.diagnostic.dpack.cache.PackageCacheContract;
import com.draronex.diagnostic.dpack.v1.PackageTool;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.HandlerMachine;
import com.draronex.diagnostic.framework.MessageQueue;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageCultureInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import app.packages.LinkInfo;
import app.packages.LinkType;
import app.remote.RemotePackageInfo;
import com.draronex.settings.SettingsStore;
import app.files.FileUtils;
import app.filters.TypedFileFilter;
import app.hotspot.BackgroundTask;
import app.log.AppLog;
import packageparser.PackageParserV1;
import app.util.DeviceUtils;
import app.util.NameDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Runs as a HandlerMachine. Every field is public, so code outside this class shares the same
 * queue, busy flag, cache, executor and listener list.
 */
public final class PackageInstaller extends HandlerMachine {
    public static PackageInstaller instance;
    /**
     * The only use is getClass() in doPackageInstallV1, which throws NullPointerException there if
     * this field was never set.
     */
    public DavmDispatcher installHelper;
    // 使用线程池管理安装任务
    public ThreadPoolExecutor executor;
    /**
     * setCulture replaces it whenever the culture changes, and every use here casts it to
     * AbstractPackageCache.
     */
    public PackageCacheContract packageCache;
    // 定义需要处理的操作队列
    public final MessageQueue operationQueue = new MessageQueue();
    // 操作队列的锁对象
    public final Object queueLock = new Object();
    /**
     * Set by processQueue before a task is submitted, so later calls leave their requests queued
     * rather than start a second task.
     */
    public final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Compared with an installed package's selected culture to skip a repeat install, and used as
     * the culture when no .cfg file lies next to CarIcon.ico.
     */
    public String culture;
    /**
     * A raw list; notifyListeners casts each element to PackageInstallListener.
     */
    public final ArrayList listeners;
    /**
     * Read once, at construction, from the model profile in the settings, and passed to every
     * PackageParserV1 built here.
     */
    public final Integer prodMacro = SettingsStore.getInstance(AppContextProvider.getContext()).getModelProfile().getProdMacro();
    public final Context ctx;
    /**
     * Renames every file that DeviceBase(1) selects in each TypedFileFilter(3) subfolder of
     * diagPath to its upper-case name, e.g. abc_data.mdb becomes ABC_DATA.MDB. An empty path, or
     * no matching folders, returns with nothing changed.
     */
    public static void uppercaseFileNames(String diagPath) {

        if (TextUtils.isEmpty(diagPath)) {
            return;
        }
        File oDiagFolder = new File(diagPath);
        File[] oVFolders = oDiagFolder.listFiles(new TypedFileFilter(3));
        if (oVFolders == null || oVFolders.length == 0) {
            return;
        }
        for (int i = 0; i < oVFolders.length; i++) {

            File[] oFiles = oVFolders[i].listFiles(new DeviceBase(1));
            if (oFiles == null || oFiles.length == 0) {
                continue;
            }

            for (File oFile : oFiles) {

                // Locale.ENGLISH makes the upper-casing the same on every device locale, so the
                // rename target is predictable.
                boolean bNeedRename = !oFile.getName().equals(oFile.getName().toUpperCase(Locale.ENGLISH));

                if (bNeedRename) {
                    //文件名不是全大写时才需要更换文件名
                    String srcPath = oFile.getPath();
                    // A name that is already all upper case is skipped, so each file is renamed at
                    // most once per call.
                    String dstPath = oFile.getParent() + "/" + oFile.getName().toUpperCase(Locale.ENGLISH);
                    // 重命名文件
                    FileUtils.renameFile(srcPath,
                            dstPath
                    );
                }
            }

        }

    }

    /**
     * setCulture runs before start() so that packageCache and culture are set before any message
     * can be handled.
     */
    public PackageInstaller(Context ctx, String culture) {
        super("PackIns$1");
        this.ctx = ctx;
        this.listeners = new ArrayList();
        this.setCulture(culture);
        this.start();
    }

    /**
     * Message 0 builds an install request from the bundle keys that requestInstall writes, and
     * message 1 builds an uninstall request carrying appId. Message 2 calls processQueue again
     * only while requests remain pending. Any exception, such as a missing category key, is
     * printed and swallowed.
     */
    @Override
    public final void handleMessage(Message msg) {
        try {
            Bundle bundle = msg.getData();

            switch (msg.what) {
                case 0:
                    // 安装逻辑
                    InstallRequest installRequest = new InstallRequest();
                    installRequest.isInstallOperation = true;
                    installRequest.archiveFile = bundle.getString("archiveFile");
                    installRequest.installRoot = bundle.getString("installRoot");
                    installRequest.schema = bundle.getString("schema");
                    installRequest.userData = bundle.getString("userData");
                    installRequest.forced = bundle.getBoolean("forced");
                    // getString("category") must not be null, or equals throws and the request is
                    // dropped in the catch below; requestInstall always sets copyInstall or
                    // install.
                    installRequest.isCopyInstall = bundle.getString("category").equals("copyInstall");
                    installRequest.category = bundle.getString("category");
                    synchronized (queueLock) {
                        operationQueue.enqueue(installRequest);
                    }
                    // 提交安装请求，通知
                    this.processQueue();
                    break;
                case 1:
                    // 卸载逻辑
                    InstallRequest uninstallRequest = new InstallRequest();
                    uninstallRequest.isInstallOperation = false;
                    uninstallRequest.userData = bundle.getString("userData");
                    uninstallRequest.appId = bundle.getString("appId");
                    synchronized (queueLock) {
                        operationQueue.enqueue(uninstallRequest);
                    }
                    // 提交卸载请求，通知
                    this.processQueue();
                    break;
                case 2: // 队列中还有操作时继续处理
                    // Reads pending without queueLock; this is only a size check before
                    // processQueue is called again.
                    if (this.operationQueue.pending.size() > 0) {
                        this.processQueue();
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the selected culture from a multi-culture package. It deletes that culture's files
     * in the version folder and its lower-case .cfg file in the install root, then rebuilds the
     * culture arrays without it and merges the result into the cache.
     */
    public final void removeCulture(DiagnosticPackageInfo pkg) {

        String cultureName = pkg.getSelectedCulture();

        // The version folder is installPath/versionName, e.g. /p/ABC and V1.00 give /p/ABC/V1.00.
        String path = pkg.getInstallPath() + File.separator + pkg.getVersionName();
        ArrayList paths = new ArrayList();
        FileUtils.listFiles(path, paths);
        String mdb = DataUtils.getCountryCode(cultureName) + "_";
        String txt = DataUtils.getCountryCode(cultureName) + ".";
        // The cfg name is the country code in lower case plus ".cfg", kept in the install root
        // rather than in the version folder.
        String fileName2 = pkg.getInstallPath() + File.separator + txt.toLowerCase(Locale.ENGLISH) + "cfg";
        paths.add(new File(fileName2));
        // The whole version folder is deleted only when at most one file ends with _DATA.MDB and
        // neither link.json nor link.txt is present, which keeps data still shared with other
        // cultures.
        boolean removeLink = true;
        int count = 0;
        for (int i = 0; i < paths.size(); i++) {

            File f = ((File) paths.get(i));
            String file = f.getName().toUpperCase(Locale.ENGLISH);

            // The count is taken before any deletion, so the file of the culture being removed is
            // counted too. Two _DATA.MDB files give count 2, and the folder is kept.
            if (file.endsWith("_DATA.MDB")) {
                count++;
            }
            if (file.equalsIgnoreCase("link.json") || file.equalsIgnoreCase("link.txt")) {
                removeLink = false;
            }
            // The names are upper-cased before the prefix test, so the prefixes match only when
            // getCountryCode returns upper-case text.
            if (file.startsWith(mdb) || file.startsWith(txt)) {
                try {
                    ((File) paths.get(i)).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (count > 1 || !removeLink) {
        } else {
            FileUtils.deleteDirectory(path);
        }
        // This requires cultureName to appear exactly once among at least two cultures. Otherwise
        // the copy runs past the shorter array, or cultures[0] below throws
        // ArrayIndexOutOfBoundsException.
        String[] pkgCultures = pkg.getCultures();
        String[] cultures = new String[pkgCultures.length - 1];
        int cIndex = 0;
        for (String c : pkgCultures) {
            if (!c.equals(cultureName)) {
                cultures[cIndex] = c;
                cIndex++;
            }
        }
        pkg.setCultures(cultures);
        DiagnosticPackageCultureInfo[] _cultureList = pkg.getCultureInformationList();
        DiagnosticPackageCultureInfo[] cultureList = new DiagnosticPackageCultureInfo[_cultureList.length - 1];
        int cultureIndex = 0;
        for (DiagnosticPackageCultureInfo a : _cultureList) {
            if (!a.getCulture().equals(cultureName)) {
                cultureList[cultureIndex] = a;
                cultureIndex++;
            }
        }
        pkg.setCultureInformationList(cultureList);
        // The first remaining culture becomes the selected one, and its text, icon, menu,
        // keywords, description and pdf path replace the package's top-level fields.
        pkg.setSelectedCulture(cultures[0]);
        pkg.setText(cultureList[0].getText());
        pkg.setIconPath(cultureList[0].getIconPath());
        pkg.setTopMenuPath(cultureList[0].getTopMenuPath());
        pkg.setKeywords(cultureList[0].getKeywords());
        pkg.setDescription(cultureList[0].getDescription());
        pkg.setFuncPdfPath(cultureList[0].getFuncPdfPath());
        ((AbstractPackageCache) packageCache).mergeInfo(pkg, true);
    }

    /**
     * Installs one downloaded archive for the remote package in state and returns the record
     * placed in the cache. If the installed copy has the same numeric version and culture, that
     * copy is returned at once. Otherwise the archive is unpacked, in full or as a partial update.
     * The unpacked tree is a diagnosis package when it holds CarIcon.ico, and is then licensed and
     * parsed; any other tree gets a resource record built from the remote info.
     */
    public final DiagnosticPackageInfo doPackageInstallV1(String filePath, String path, boolean forced, InstallerUserState state) throws Exception {
        Log.i("PackageInstaller", "doPackageInstallV1 " + filePath);
        String file = filePath;
        DiagnosticPackageInfo existing = null;
        RemotePackageInfo remotePkg = state.getRemotePackageInfo();
        PackageCacheContract packageCache = this.packageCache;
        // state must carry remote package info, because CodeNo is read here before any null check.
        String codeNo = remotePkg.CodeNo;

        // The installed version is looked up in the cache's selected culture. The code works on
        // the result of deepCopy, not on the cached object.
        existing = ((AbstractPackageCache) packageCache).findPackage(((AbstractPackageCache) packageCache).selectedCulture, codeNo);
        if (existing != null) {
            existing = existing.deepCopy();
        }
        // 对于已经安装的包，不作处理
        DiagnosticPackageInfo package1 = null;
        if (state.getRemotePackageInfo() != null) {

            RemotePackageInfo remotePackage = state.getRemotePackageInfo();
            if (existing != null && existing.isValid()) {
                // Both versions lose a leading v before comparing, e.g. installed V2.10 and remote
                // v2.10 both become 2.10, and compareVersions returns 0.
                String oldVersionName = existing.getVersionName().toLowerCase(Locale.ENGLISH);
                if (oldVersionName.startsWith("v")) {
                    oldVersionName = oldVersionName.substring(1);
                }

                String localText = remotePackage.Version.toLowerCase(Locale.ENGLISH);
                if (localText.startsWith("v")) {
                    localText = localText.substring(1);
                }
                boolean bCanInstall = FileUtils.isPathUsable(existing.getInstallPath());

                if (bCanInstall) {
                    // Only plain numbers such as 2 or 2.10 match, so a version like 2.1.3 never
                    // counts as a repeat and is always installed again.
                    Matcher matcher = Pattern.compile("^-?\\d+(\\.\\d+)?$").matcher(oldVersionName);

                    if (matcher.matches()) {
                        int isEquls = DataUtils.compareVersions(oldVersionName, localText);
                        if (isEquls == 0 && existing.getSelectedCulture().equals(this.culture)) {
                            package1 = existing;
                            AppLog.debug("%s.doPackageInstallV1 ignore repeat install package |%s|%s|", "PackageInstaller", package1.getApplicationId(), package1.getVersionName());
                        }

                    }

                }

            }

        }


        if (package1 != null) {
            return package1;
        } else {
            // Throws NullPointerException when installHelper is unset, which stops the install
            // before anything is unpacked.
            installHelper.getClass();

            // Every /Vehicles segment is removed, e.g. /data/diag/Vehicles becomes /data/diag, and
            // the archive unpacks there.
            String unzipPath = path.replace("/Vehicles", "");
            AppLog.info("%s.doPackageInstallV1, prepared install path: %s", "PackageInstaller", unzipPath);

            // Only an upper-case .ZIP suffix is renamed to .zip. The new name is used even when
            // renameTo fails, and bRet is only logged.
            if (filePath.endsWith(".ZIP")) {
                //判断是否需要转换后缀名
                File fiF = new File(filePath);
                String sNewName = filePath.replaceAll("\\.ZIP$", ".zip");
                boolean bRet = fiF.renameTo(new File(sNewName));
                AppLog.debug("%s.doPackageInstallV1 rename file from %s to %s: %s", "PackageInstaller", filePath, sNewName, String.valueOf(bRet));
                file = sNewName;
            }
            File archiveFile = new File(file);
            File file1 = new File(unzipPath);

            List fileList;
            AppLog.info("%s.doPackageInstallV1 unzip start...", "PackageInstaller");
            boolean bPartialUpdate = state.getRemotePackageInfo() != null && state.getRemotePackageInfo().partialUpdate;


            // A partial update needs an installed copy: localPkg is used with no null check, and
            // CodeNo identifies it.
            if (bPartialUpdate) {

                PackageCacheContract pkgCache = this.packageCache;
                String codeNo2 = state.getRemotePackageInfo().CodeNo;
                DiagnosticPackageInfo existingCopy = ((AbstractPackageCache) pkgCache).findPackage(((AbstractPackageCache) pkgCache).selectedCulture, codeNo2);
                if (existingCopy != null) {
                    existingCopy = existingCopy.deepCopy();
                }
                DiagnosticPackageInfo localPkg = existingCopy;
                String sourcePath = localPkg.getInstallPath() + File.separator + localPkg.getVersionName();
                // The old and new version folders sit side by side, e.g. /p/ABC/V1.00 and
                // /p/ABC/V1.10 for DestVersion 1.10.
                String destPath = localPkg.getInstallPath() + File.separator + "V" + state.getRemotePackageInfo().DestVersion;
                String sUpdateLockFile = localPkg.getInstallPath() + File.separator + "Draronex.partial";
                // The marker file holds destPath before anything is written. It is deleted only
                // after a license is generated, so it stays behind if the update stops partway.
                FileUtils.writeString(sUpdateLockFile, destPath, "", false);//先锁定文件


                ArrayList namePart = new ArrayList();
                ZipFile zipFile = new ZipFile(archiveFile);
                Enumeration enumr = zipFile.entries();

                try {
                    while (enumr.hasMoreElements()) {
                        ZipEntry ze = (ZipEntry) enumr.nextElement();

                        // Backslashes become slashes first, so that the ../ check also catches
                        // entries with Windows separators.
                        String fileName2 = ze.getName().replace("\\", "/");
                        // 跳过试图跳出解压目录的条目
                        if (fileName2.contains("../")) {
                            Log.e("ZipUtils", "entryName: " + fileName2 + " is dangerous!");
                            continue;
                        }
                        // Names ending in .mdb go through NameDecoder before extraction, so they
                        // land on disk under the decoded name.
                        if (fileName2.toLowerCase(Locale.ENGLISH).endsWith(".mdb")) {
                            fileName2 = NameDecoder.decode(fileName2);

                        }
                        // namePart is passed in and later read as the list of extracted paths.
                        // Extraction stops at the first entry for which unzipEntry returns false.
                        boolean write = DeviceUtils.unzipEntry(file1, namePart, zipFile, ze, fileName2);
                        if (!write) {
                            break;
                        }
                    }
                } finally {
                    // 释放资源
                    zipFile.close();
                }

                fileList = (List) namePart.stream().map((x) -> {
                    return new File(x.toString());
                }).collect(Collectors.toList());
                // Every file under the old version folder is a candidate to carry forward into the
                // new folder.
                List lPathToRemove = FileUtils.listFiles(sourcePath, new ArrayList());
                // These are the country codes of every culture other than the selected one. Old
                // files whose names contain one of them are not copied.
                List lLanguage = (List) Arrays.stream(localPkg.getCultures()).filter((value) -> {
                    return !value.equals(localPkg.getSelectedCulture());
                }).map((x) -> {
                    return DataUtils.getCountryCode(x);
                }).collect(Collectors.toList());

                ArrayList<File> toDel = new ArrayList<>();

                // A file is carried forward when it is not license.dat, holds no other culture's
                // code, and its path with the version swapped was not just extracted. For example,
                // /p/ABC/V1.00/X.BIN is copied to /p/ABC/V1.10/X.BIN unless the archive supplied
                // that path.
                for (File fiFile : (List<File>) lPathToRemove) {
                    if (!fiFile.isFile()) {
                        continue;
                    }
                    // license.dat is skipped because a new license is generated for destPath
                    // below.
                    if (fiFile.getName().equals("license.dat")) {
                        continue;
                    }

                    Stream<String> localeMatch = lLanguage.stream().filter((s) -> {
                        return fiFile.getName().contains((String) s);
                    });
                    boolean localMatch = localeMatch.anyMatch((t) -> {
                        return true;
                    });
                    if (localMatch) {
                        continue;
                    } else {
                        // replace swaps every occurrence of the old version name in the path, not
                        // only the folder segment.
                        String sPath = fiFile.getPath().replace(existingCopy.getVersionName(), "V" + state.getRemotePackageInfo().DestVersion);
                        if (namePart.contains(sPath)) {
                            continue;
                        }
                    }
                    toDel.add(fiFile);
                }

                for (File fiI : toDel) {//未更新的文件放到新版本目录
                    String path2 = fiI.getPath().replace(existingCopy.getVersionName(), "V" + state.getRemotePackageInfo().DestVersion);
                    FileUtils.copyFile(fiI.getPath(), path2);
                }

                DataUtils.getCountryCode(state.getRemotePackageInfo().LanguageCode);
                // The license uses the device serial number. Every later step of this branch,
                // including deleting the marker, runs only when it returns true.
                boolean bLic = PackageTool.GenerateLicense(destPath, DeviceCompat.getSerialNo(ctx));

                if (bLic) {
                    //将分区的原路径的可执行文件路径和新路径中的版本号进行替换
                    String newEntryPath = null;
                    // The entry library path gets the new version name swapped in. With no entry
                    // assembly, one of two fixed library names is chosen by DataUtils.isArm64, and
                    // it stays null if that file is missing.
                    if (localPkg.getEntryAssembly() != null) {
                        newEntryPath = localPkg.getEntryAssembly().replace(localPkg.getVersionName(), "V" + state.getRemotePackageInfo().DestVersion);
                    } else {
                        String sDirPath = localPkg.getInstallPath() + File.separator + "V" + state.getRemotePackageInfo().DestVersion;
                        File fiSo;
                        if (DataUtils.isArm64()) {
                            fiSo = new File(sDirPath, "libscan_r27d_x64.so");
                        } else {
                            fiSo = new File(sDirPath, "libscan_r27d.so");
                        }
                        if (fiSo.exists()) {
                            newEntryPath = fiSo.getPath();
                        }
                    }
                    localPkg.setEntryAssembly(newEntryPath);


                    //先更新软件包中的pdf文件路径，再进行解析
                    String localFuncPdfPath = localPkg.getFuncPdfPath();
                    if (!TextUtils.isEmpty(localFuncPdfPath)) {
                        localFuncPdfPath = localFuncPdfPath.replace(localPkg.getVersionName(), "V" + state.getRemotePackageInfo().DestVersion);
                        localPkg.setFuncPdfPath(localFuncPdfPath);
                    }
                    for (DiagnosticPackageCultureInfo oCInfo : localPkg.getCultureInformationList()) {
                        localFuncPdfPath = oCInfo.getFuncPdfPath();
                        if (!TextUtils.isEmpty(localFuncPdfPath)) {
                            localFuncPdfPath = localFuncPdfPath.replace(localPkg.getVersionName(), "V" + state.getRemotePackageInfo().DestVersion);
                            oCInfo.setFuncPdfPath(localFuncPdfPath);
                        }

                    }

                    // The parser reads the new version folder for the selected culture, and its
                    // result, not localPkg, is merged into the cache.
                    PackageParserV1 parsr = new PackageParserV1(localPkg.getInstallPath(), DeviceCompat.getModel(this.ctx), localPkg.getSelectedCulture(), "V" + state.getRemotePackageInfo().DestVersion, this.prodMacro);

                    DiagnosticPackageInfo packageInfo = parsr.getPackageInfo();

                    ((AbstractPackageCache) this.packageCache).mergeInfo(packageInfo, true);

                    // Dependents receive localPkg's rewritten entry path, which points into the
                    // new version folder.
                    this.updateDependents(localPkg);

                    String deleteName = DataUtils.getCountryCode(localPkg.getSelectedCulture()).toLowerCase(Locale.ENGLISH) + "_";
                    // localPkg still has the old version name, so the files deleted here come from
                    // the old folder.
                    String sNewPath = localPkg.getInstallPath() + File.separator + localPkg.getVersionName();

                    File[] deleteFiles = new File(sNewPath).listFiles(new VinFileFilter(deleteName, 1));
                    if (deleteFiles != null) {
                        for (File fiDel : deleteFiles) {
                            FileUtils.deleteFile(fiDel.getPath());
                        }
                    }
                    FileUtils.deleteFile(sUpdateLockFile);
                }


            } else {
                // A full install writes CodeNo_UNZIP.temp holding LanguageCode=Version, e.g.
                // EN=V2.10. It is removed only after unzipFile returns, so it remains if
                // extraction throws.
                String sLockFile = unzipPath + File.separator + state.getRemotePackageInfo().CodeNo + "_UNZIP.temp";
                String sVersion = state.getRemotePackageInfo().Version;
                // The prefix check ignores case, so 2.10 becomes V2.10 and v2.10 is left alone. A
                // null version becomes Vnull.
                if (sVersion != null && sVersion.toLowerCase(Locale.ENGLISH).startsWith("V".toLowerCase(Locale.ENGLISH))) {
                } else {
                    sVersion = "V" + sVersion;
                }

                FileUtils.writeString(sLockFile, state.getRemotePackageInfo().LanguageCode + "=" + sVersion, "UTF-8", false);
                fileList = DeviceUtils.unzipFile(archiveFile, file1);
                FileUtils.deleteFile(sLockFile);
                AppLog.debug("%s.doPackageInstallV1 unzip finished...%d files", "PackageInstaller", fileList.size());
            }


            // A CarIcon.ico anywhere in the extracted list makes the package a diagnosis package;
            // without one it is treated as a resource package.
            List fileNameList = (List) fileList.stream().filter((f) -> {
                return ((File) f).getName().equalsIgnoreCase("CarIcon.ico");
            }).collect(Collectors.toList());
            PackageUtils pkgInfo;
            if (fileNameList.isEmpty()) {
                String rootPath = unzipPath;
                // The trailing separator is trimmed so that getParent() of a top-level folder
                // equals rootPath.
                if (unzipPath.endsWith(File.separator)) {
                    rootPath = unzipPath.substring(0, unzipPath.length() - 1);
                }

                String nonDiagPath = "";
                Iterator iterator = fileList.iterator();

                // The first directory directly under the root, in fileList order, becomes the
                // resource folder.
                while (iterator.hasNext()) {
                    File file2 = (File) iterator.next();
                    if (file2.isDirectory() && !file2.getPath().equals(rootPath) && file2.getParent().equals(rootPath)) {
                        nonDiagPath = file2.getPath();
                        break;
                    }
                }

                // An empty folder path is only logged; the install goes on with an empty path.
                if (TextUtils.isEmpty(nonDiagPath)) {
                    Log.e("PackageInstaller", "non diagnosis path is null, install error!");
                }

                pkgInfo = new PackageUtils(nonDiagPath, null, false);
                pkgInfo.rootPath = unzipPath;
                pkgInfo.culture = "";
            } else {
                // The first .cfg file beside the icon gives the culture as its lower-case base
                // name, e.g. ABC.CFG gives abc. Without one, this.culture is used.
                File icoFile = (File) fileNameList.get(0);
                String iconPath = icoFile.getName();
                String cfg2 = null;
                Iterator iterator = fileList.iterator();

                while (iterator.hasNext()) {
                    File item = (File) iterator.next();
                    if (item.getParent().equals(icoFile.getParent())) {
                        String strEntryPath = item.getName().toLowerCase(Locale.ENGLISH);
                        if (item.exists() && strEntryPath.endsWith(".cfg")) {
                            cfg2 = item.getName().substring(0, item.getName().lastIndexOf(".")).toLowerCase(Locale.ENGLISH);
                            break;
                        }
                    }
                }

                if (cfg2 == null) {
                    cfg2 = this.culture;
                }

                pkgInfo = new PackageUtils(icoFile.getParent(), iconPath, true);
                pkgInfo.culture = cfg2;
            }

            // This branch licenses and parses a diagnosis package, then adds it to the cache.
            if (pkgInfo.isDiagnosis) {
                Log.d("PackageInstaller", "doPackageInstallV1 diagnosis");

                String version = remotePkg.Version;
                if (!version.startsWith("V")) {
                    version = "V" + version;
                }

                this.installHelper.getClass();
                String oldVersionName = existing == null ? null : existing.getVersionName();

                String schemaPath = pkgInfo.path;
                try {
                    // Names are upper-cased before the folder is listed. A failure there is
                    // printed and does not stop the install.
                    uppercaseFileNames(schemaPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppLog.info("%s.doInstallSchemaV1 start...%s", "PackageInstaller", schemaPath);
                Log.d("PackageInstaller", "doInstallSchemaV1 start:" + schemaPath);
                File[] files = new File(schemaPath).listFiles();
                String versionFolder = pkgInfo.name;
                String versionPath = schemaPath + File.separator + versionFolder;
                // 未指定版本目录时，取版本号最大的V目录
                if (TextUtils.isEmpty(versionFolder) && files != null) {
                    String latestName = versionFolder;
                    for (File folder : files) {
                        if (!folder.isFile() && folder.getName().toLowerCase(Locale.ENGLISH).startsWith("v")) {
                            if (TextUtils.isEmpty(latestName)) {
                                versionPath = folder.getAbsolutePath();
                                latestName = folder.getName();
                            } else if (Float.parseFloat(latestName.substring(1)) < Float.parseFloat(folder.getName().substring(1))) {
                                versionPath = folder.getAbsolutePath();
                                latestName = folder.getName();
                            }
                        }
                    }
                }

                if (!TextUtils.isEmpty(versionPath)) {
                    String serialNo = DeviceCompat.getSerialNo(ctx);
                    // When the given context yields no serial number, the application context is
                    // tried. If both are empty, the license is skipped and only an error is
                    // logged.
                    String sn = TextUtils.isEmpty(serialNo) ? DeviceCompat.getSerialNo(AppContextProvider.getContext()) : serialNo;
                    if (TextUtils.isEmpty(sn)) {
                        AppLog.error("%s generate license error, serial no is empty...", "PackageInstaller");
                    } else {
                        // A license is produced only when DeviceBase(0) lists at least one name in
                        // the version folder.
                        String[] names = new File(versionPath).list(new DeviceBase(0));
                        if (names != null && names.length > 0) {
                            // An old license is deleted first so that a fresh one is made for this
                            // device. A failed generation is tried once more, and a license that
                            // fails ValidateLicense is generated again.
                            File licenseFile = new File(versionPath + "/license.dat");
                            if (licenseFile.exists()) {
                                try {
                                    licenseFile.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (!licenseFile.exists()) {
                                if (!PackageTool.GenerateLicense(versionPath, sn)) {
                                    PackageTool.GenerateLicense(versionPath, sn);
                                } else if (!PackageTool.ValidateLicense(versionPath, sn)) {
                                    PackageTool.GenerateLicense(versionPath, sn);
                                }
                            }
                            // A missing license file aborts the install with an exception before
                            // the parse and cache steps below.
                            if (!licenseFile.exists()) {
                                AppLog.error("%s.doInstallSchemaV1, generate license file failed...", "PackageInstaller");
                                throw new Exception("generate license file failed.");
                            }
                        }
                    }
                }

                // Parses the version folder for the detected culture. A result with empty text is
                // treated as an invalid package and throws.
                DiagnosticPackageInfo extractedPackageInfo = new PackageParserV1(schemaPath, DeviceCompat.getModel(this.ctx), pkgInfo.culture, versionFolder, this.prodMacro).getPackageInfo();
                Log.d("PackageInstaller", "doInstallSchemaV1, Text:" + extractedPackageInfo.getText());
                if (TextUtils.isEmpty(extractedPackageInfo.getText())) {
                    AppLog.error("%s.doInstallSchemaV1 error, package has no text...%s", "PackageInstaller", extractedPackageInfo.getApplicationId());
                    throw new Exception("package invalid, text is empty.");
                }
                AppLog.info("%s.doInstallSchemaV1, sync package info start...%s", "PackageInstaller", extractedPackageInfo.getApplicationId());

                // A dependency check runs only when link info exists and is not JSON. If every
                // dependency is present and the package has no entry assembly, it takes the first
                // dependency's entry assembly.
                if (!forced) {
                    ArrayList missing = new ArrayList();
                    String[] dependencies = extractedPackageInfo.getDependencies();
                    if (dependencies != null && dependencies.length != 0) {
                        LinkInfo linkInfo = DiagnosticPackageManager.getLinkInfo(extractedPackageInfo);
                        if (linkInfo != null && linkInfo.type != LinkType.JSON) {
                            boolean allReady = true;
                            for (String dep : dependencies) {
                                if (((AbstractPackageCache) this.packageCache).findPackage(extractedPackageInfo.getSelectedCulture(), dep) == null) {
                                    missing.add(dep);
                                    allReady = false;
                                }
                            }
                            if (allReady && TextUtils.isEmpty(extractedPackageInfo.getEntryAssembly())) {
                                AbstractPackageCache cache = (AbstractPackageCache) this.packageCache;
                                extractedPackageInfo.setEntryAssembly(cache.findPackage(cache.selectedCulture, dependencies[0]).getEntryAssembly());
                            }
                        }
                    }
                    // A package with missing dependencies is still merged with false before
                    // DependencyNotReadyException reports the missing IDs and the parsed record.
                    if (missing.size() != 0) {
                        ((AbstractPackageCache) this.packageCache).mergeInfo(extractedPackageInfo, false);
                        AppLog.error("%s.doInstallSchemaV1 error, dependencies not ready...%s", "PackageInstaller", extractedPackageInfo.getApplicationId());
                        Log.d("PackageInstaller", "doInstallSchemaV1, sync package info error:" + extractedPackageInfo.getApplicationId());
                        throw new DependencyNotReadyException(missing, extractedPackageInfo);
                    }
                    // Dependents are updated before add2, so they point at this package's entry
                    // assembly.
                    this.updateDependents(extractedPackageInfo);
                    ((AbstractPackageCache) this.packageCache).add2(extractedPackageInfo);
                    AppLog.info("%s.doInstallSchemaV1 successful...%s", "PackageInstaller", extractedPackageInfo.getApplicationId());
                    Log.d("PackageInstaller", "doInstallSchemaV1, sync package info successful:" + extractedPackageInfo.getApplicationId());
                } else {
                    // A forced install skips the missing-dependency check. It takes the entry
                    // assembly of the first cached dependency that has one, and only when its own
                    // is empty.
                    this.updateDependents(extractedPackageInfo);
                    String[] dependencies = extractedPackageInfo.getDependencies();
                    if (dependencies != null && dependencies.length != 0) {
                        // 取第一个有入口程序的依赖包
                        DiagnosticPackageInfo dependency = null;
                        for (String dep : dependencies) {
                            AbstractPackageCache cache = (AbstractPackageCache) this.packageCache;
                            DiagnosticPackageInfo candidate = cache.findPackage(cache.selectedCulture, dep);
                            if (candidate != null && !TextUtils.isEmpty(candidate.getEntryAssembly())) {
                                dependency = candidate;
                                break;
                            }
                        }
                        if (dependency != null && TextUtils.isEmpty(extractedPackageInfo.getEntryAssembly())) {
                            extractedPackageInfo.setEntryAssembly(dependency.getEntryAssembly());
                        }
                    }
                    ((AbstractPackageCache) this.packageCache).add2(extractedPackageInfo);
                    AppLog.info("%s.doInstallSchemaV1 successful(force)...%s", "PackageInstaller", extractedPackageInfo.getApplicationId());
                    Log.d("PackageInstaller", "doInstallSchemaV1, sync package info successful:" + extractedPackageInfo.getApplicationId());
                }

                // Comparing absolute File objects avoids deleting the folder just installed when
                // the version path is unchanged.
                if (existing != null && !new File(existing.getInstallPath() + File.separator + existing.getVersionName()).getAbsoluteFile().equals(new File(versionPath).getAbsoluteFile())) {//先安装新的车型，再把旧的车型删除
                    String s = existing.getInstallPath() + File.separator + existing.getVersionName();
                    // With a single culture, the whole old folder goes. Otherwise only the current
                    // culture's files go, by the same prefix and keep rules as removeCulture.
                    if (existing.getCultureInformationList().length == 1) {
                        FileUtils.deleteDirectory(s);
                    } else {

                        String culture = existing.getSelectedCulture();
                        String sNewPath = existing.getInstallPath() + File.separator + existing.getVersionName();
                        ArrayList list = new ArrayList();
                        FileUtils.listFiles(sNewPath, list);
                        String deleteName = DataUtils.getCountryCode(culture) + "_";
                        String deleteName2 = DataUtils.getCountryCode(culture) + ".";

                        boolean b = true;
                        int mdbCount = 0;
                        for (int i = 0; i < list.size(); i++) {

                            File listFile = (File) list.get(i);
                            String fileName = listFile.getName().toUpperCase(Locale.ENGLISH);
                            if (fileName.endsWith("_DATA.MDB")) {
                                mdbCount++;
                            }
                            if (fileName.equalsIgnoreCase("link.json") || fileName.equalsIgnoreCase("link.txt")) {
                                b = false;
                            }
                            if (fileName.startsWith(deleteName) || fileName.startsWith(deleteName2)) {
                                FileUtils.deleteFile(((File) list.get(i)).getPath());
                            }

                        }

                        if (mdbCount > 1 || !b) {
                        } else {
                            FileUtils.deleteDirectory(sNewPath);
                        }

                    }
                }

                return extractedPackageInfo;

            } else {
                // The resource branch builds its record from the root path with any trailing slash
                // removed.
                String iconFolder = pkgInfo.path;
                String iconFile = pkgInfo.rootPath;
                if (iconFile.endsWith("/")) {
                    iconFile = iconFile.substring(0, iconFile.length() - 1);
                }

                // Empty version folder name. When the parser yields no package info, a record is
                // built from the remote package's culture info.
                PackageParserV1 packageParser = new PackageParserV1(iconFile, DeviceCompat.getModel(this.ctx), this.culture, "", this.prodMacro);
                DiagnosticPackageInfo nonDiagPackage;
                synchronized (packageParser) {
                    if (packageParser.packageInfo == null) {

                        packageParser.packageInfo = new DiagnosticPackageInfo("SchemaV1");
                        DiagnosticPackageCultureInfo[] aCultureInfo = new DiagnosticPackageCultureInfo[]{packageParser.createCultureInfo(remotePkg)};
                        DiagnosticPackageCultureInfo cInfo = aCultureInfo[0];

                        if (!DataUtils.isSameLocale(aCultureInfo[0].getCulture(), this.culture) && DataUtils.isSameLocale(aCultureInfo[0].getCulture(), this.culture)) {
                            cInfo = aCultureInfo[0];
                        }

                        packageParser.packageInfo.setDescription(cInfo.getDescription());
                        packageParser.packageInfo.setKeywords(cInfo.getKeywords());
                        packageParser.packageInfo.setTopMenuPath(cInfo.getTopMenuPath());
                        packageParser.packageInfo.setIconPath(cInfo.getIconPath());
                        packageParser.packageInfo.setText(cInfo.getText());
                        packageParser.packageInfo.setSelectedCulture(cInfo.getCulture());
                        // Dependencies come from parseLinks for that culture.
                        packageParser.packageInfo.setDependencies(packageParser.parseLinks(cInfo.getCulture()));
                        packageParser.packageInfo.setEntryAssembly("");
                        packageParser.packageInfo.setVersionName(remotePkg.Version);
                        packageParser.packageInfo.setVersionCode(0);
                        // Resource records get fixed permissions, version code 0, resource flag
                        // true, not running, not locked, and the current time for install and
                        // update.
                        packageParser.packageInfo.setPermissions(new String[]{"diagnostic.permission.WRITE_STORAGE", "diagnostic.permission.ACCESS_NETWORK"});
                        packageParser.packageInfo.setLocked(Boolean.FALSE);
                        packageParser.packageInfo.setLaunchedTimes(0);
                        packageParser.packageInfo.setLastUpdateTime(new Date());
                        packageParser.packageInfo.setInstallTime(new Date());
                        packageParser.packageInfo.setResourcePackage(true);
                        // The default install path is root/CodeNo, e.g. /data/diag/ABC.
                        packageParser.packageInfo.setInstallPath(iconFile + "/" + remotePkg.CodeNo);
                        packageParser.packageInfo.setRunning(Boolean.FALSE);
                        packageParser.packageInfo.setKeepUpdateHistory(false);
                        packageParser.packageInfo.setCultureInformationList(aCultureInfo);
                        packageParser.packageInfo.setApplicationId(remotePkg.CodeNo);
                        String[] aCultures = new String[]{aCultureInfo[0].getCulture()};
                        packageParser.packageInfo.setCultures(aCultures);

                    }

                    nonDiagPackage = packageParser.packageInfo;
                }


                // If that path is empty or missing on disk, the name of the resource folder found
                // earlier is joined to the root, e.g. /data/diag and /data/diag/XYZ give
                // /data/diag/XYZ.
                if (TextUtils.isEmpty(nonDiagPackage.getInstallPath()) || !(new File(nonDiagPackage.getInstallPath())).exists()) {
                    String singleSeparator = File.separator;
                    String sCodeNo = "";
                    if (!iconFile.endsWith(singleSeparator)) {
                        sCodeNo = iconFile + singleSeparator;
                    }
                    nonDiagPackage.setInstallPath(sCodeNo + (new File(iconFolder)).getName());
                }


                Log.d("install", "packageCache add(non-diagnosis) :" + nonDiagPackage.getText() + "," + nonDiagPackage.getApplicationId());
                ((AbstractPackageCache) this.packageCache).add2(nonDiagPackage);
                return nonDiagPackage;
            }
        }
    }

    public final boolean requestInstall(String archivePath, String installRoot, String userData, boolean forced) {


        if (TextUtils.isEmpty(archivePath)) {
            return false;
        } else {
            String schemaVer = "SchemaV1";
            Log.d("PackageInstaller", "install request for " + archivePath);
            String category = "copyInstall";
            if (archivePath.startsWith("SchemaV1")) {
                archivePath = archivePath.replace("SchemaV1://", "");
            } else if (archivePath.startsWith("SchemaV2")) {
                archivePath = archivePath.replace("SchemaV2://", "");
                schemaVer = "SchemaV2";
            } else {
                // The lower-cased test already covers any case of .zip; other paths must end in
                // .dpp or the request is refused.
                if (!archivePath.toLowerCase(Locale.ENGLISH).endsWith(".zip") && !archivePath.endsWith(".ZIP")) {
                    if (!archivePath.toLowerCase(Locale.ENGLISH).endsWith(".dpp") && !archivePath.toUpperCase(Locale.ENGLISH).endsWith(".DPP")) {
                        Log.d("PackageInstaller", "install request :return false-> " + archivePath);
                        return false;
                    }
                    schemaVer = "SchemaV2";
                }
                category = "install";
            }

            Log.d("PackageInstaller", "install request :result -> " + archivePath + ",schema=" + schemaVer);
            Message req = Message.obtain();
            req.what = 0;
            Bundle bundle = new Bundle();
            bundle.putString("archiveFile", archivePath);
            bundle.putString("schema", schemaVer);
            bundle.putString("userData", userData);
            bundle.putBoolean("forced", forced);
            bundle.putString("installRoot", installRoot);
            bundle.putString("category", category);
            req.setData(bundle);

            try {
                this.getHandler().sendMessage(req);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * The cache is fetched from CacheFactory only when no culture is set or the new one differs,
     * so setting the same culture again keeps the current cache. Once a culture is set, passing
     * null throws at equals.
     */
    public final void setCulture(String culture) {

        String PREFIX = culture;
        if (!TextUtils.isEmpty(this.culture) && PREFIX.equals(this.culture)) {
        } else {
            this.culture = PREFIX;
            this.packageCache = CacheFactory.getCache(this.ctx, PREFIX);
        }

    }


    /**
     * Submits one BackgroundTask whose target is this installer, unless busy is already set. In
     * this class the calls come from handleMessage.
     */
    public final void processQueue() {
        if (this.busy.get()) {
            Log.d("PackageInstaller", "busy,current operations has enqueued.");
        } else {
            this.busy.set(true);
            BackgroundTask backgroundTask = new BackgroundTask();
            backgroundTask.target = this;
            if (executor == null) {
                // Core and maximum size are both 5. CallerRunsPolicy runs a task on the calling
                // thread once 100 tasks are waiting.
                executor = new ThreadPoolExecutor(5, 5, 5000L, TimeUnit.MICROSECONDS,
                        new LinkedBlockingDeque<>(100),
                        new ThreadPoolExecutor.CallerRunsPolicy());
            }
            executor.submit(backgroundTask);
        }
    }

    /**
     * 通知各监听者，安装或卸载已完成
     */
    public final void notifyListeners(DiagnosticPackageInstallerEventArguments args) {
        // The action Install goes to onPackageInstallCompleted and any other action to the
        // uninstall callback. Each listener's exception is printed, so the listeners after it are
        // still called.
        for (PackageInstallListener listener : (ArrayList<PackageInstallListener>) this.listeners) {
            try {
                if (args.getAction().equals("Install")) {
                    listener.onPackageInstallCompleted(args);

                } else {
                    listener.onPackageUninstallCompleted(args);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }


    /**
     * Finds the packages in the current culture that list target's id as a dependency and gives
     * them target's entry assembly. This happens when their own entry assembly is empty, or
     * contains the id after position 0. For example, a dependent's /p/ABC/V1/lib.so moves to ABC's
     * new /p/ABC/V2/lib.so. A target without an entry assembly changes nothing.
     */
    public final void updateDependents(DiagnosticPackageInfo target) {

        Log.d("PackageInstaller", "updateThemDependenceMe (" + target.getApplicationId() + ")");
        if (TextUtils.isEmpty(target.getEntryAssembly())) {
            return;
        }

        PackageCacheContract packageCache = this.packageCache;
        String culture = this.culture;

        DiagnosticPackageInfo[] packages = ((AbstractPackageCache) packageCache).queryPackages(culture);
        if (packages.length != 0) {
            for (int index = 0; index < packages.length; ++index) {
                DiagnosticPackageInfo current = packages[index];
                if (current != null) {
                    String[] dependents = current.getDependencies();
                    if (dependents != null && dependents.length != 0) {
                        for (String d : dependents) {
                            if (d.equals(target.getApplicationId())) {
                                // indexOf > 0 means the id sits inside the path rather than at its
                                // start, which is the case for an install path that contains the
                                // package id.
                                if (!TextUtils.isEmpty(current.getEntryAssembly()) && current.getEntryAssembly().indexOf(target.getApplicationId()) > 0) {
                                    Log.d("PackageInstaller", "upgrade " + current.getApplicationId() + " so path.");
                                    current.setEntryAssembly(target.getEntryAssembly());
                                } else if (TextUtils.isEmpty(current.getEntryAssembly())) {
                                    Log.d("PackageInstaller", "set " + current.getApplicationId() + " so path.");
                                    current.setEntryAssembly(target.getEntryAssembly());
                                }

                                ((AbstractPackageCache) this.packageCache).mergeInfo(current, false);
                                break;
                            }
                        }

                    }
                }
            }
        }
    }


}
