/*
 * Builds the package catalog by walking the folder tree under a root path and parsing version
 * folders inside Vehicles directories into DiagnosticPackageInfo entries. The constructor restores
 * resource packages saved as JSON in a FileCache2 entry and records the starting culture.
 * scanDirectory later uses that culture to choose a version folder and to parse localized data.
 * loadPackages runs the scan, resolves entry assemblies from dependencies and merges in cached
 * resource packages not found on disk. addResourcePackage keeps that JSON entry current.
 */
package com.draronex.diagnostic.dpack.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.CollectionUtils;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.FileCache2;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.SettingsStore;

import app.files.FileUtils;
import packageparser.PackageParserV1;
import packageparser.VersionComparator;
import R.StringHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class FilePackageCache extends AbstractPackageCache {
    /**
     * Separator followed by Vehicles; PackageFileFilter mode 0 keeps only directories whose path
     * contains it.
     */
    public static final String vehiclesPath = StringHelper.concat(File.separator, "Vehicles");
    /**
     * Resource packages by application id, saved under KEY_RESOURCE_PACKAGE. It stays null until
     * restored from the cache or set up by the first addResourcePackage call.
     */
    public HashMap resourcePackages = null;
    public final int prodMacro;
    public final String productId;
    public final String rootPath;
    public FileCache2 cache = null;

    public FilePackageCache(String culture, String rootPath) {
        packageMap = new ConcurrentHashMap<>();
        lock = new Object();
        Pattern.compile("[0-9]*\\.?[0-9]+");
        prodMacro = SettingsStore.getInstance(AppContextProvider.getContext()).getModelProfile().getProdMacro();
        productId = DeviceCompat.getModel(AppContextProvider.getContext());
        Context context = AppContextProvider.getContext();
        this.rootPath = rootPath;
        AppUtils.getPackageName(context);
        cache = FileCache2.getInstance(AppContextProvider.getContext(), "ACache");
        String cacheValue = cache.readText("KEY_RESOURCE_PACKAGE");

        if (!TextUtils.isEmpty(cacheValue))
            try {
                resourcePackages = JSON.parseObject(cacheValue, new TypeReference<HashMap<String, DiagnosticPackageInfo>>() {});
            } catch (Exception ex) {
                ex.printStackTrace();
                // Removes the unparsable JSON so the next construction does not hit the same
                // failure.
                cache.delete2("KEY_RESOURCE_PACKAGE");
            }

        // Runs on the still-empty map, so it only records selectedCulture, which scanDirectory
        // reads when loadPackages runs.
        selectCulture(culture);
    }

    @Override
    public final void loadPackages() {
        Log.d("FilePackageCacheEx", ">>>>>>>>>>>>>Loading file...");
        final ArrayList<DiagnosticPackageInfo> packages = new ArrayList<>();
        Log.d("FilePackageCacheEx", ">>>>>>>>>>>>>>>>>>>>>start loading\n\n\n");
        // Packages that already have an entry assembly go into packageMap during the scan; only
        // the rest come back in packages.
        scanDirectory(rootPath, packages);

        if (!packages.isEmpty())
            for (DiagnosticPackageInfo info : packages) {
                // A package without its own entry assembly borrows it from the first loaded dependency
                if (info.getDependencies() != null && info.getDependencies().length > 0)
                    for (final String package$ : info.getDependencies())
                        if (packageMap.containsKey(package$)) {
                            info.setEntryAssembly(((DiagnosticPackageInfo) packageMap.get(package$)).getEntryAssembly());
                            break;
                        }

                // Listed packages are stored in scan order, so a dependency stored earlier in this
                // loop can lend its entry assembly to later ones.
                packageMap.put(info.getApplicationId(), info);
            }

        if (resourcePackages != null && resourcePackages.size() > 0) {
            boolean flag = false;

            // Cached resource packages that are now found on disk are dropped from the cache
            for (Iterator<Map.Entry<String,DiagnosticPackageInfo>> iterator = resourcePackages.entrySet().iterator(); iterator.hasNext(); ) {
                final Map.Entry<String,DiagnosticPackageInfo> entry = iterator.next();

                if (!packageMap.containsKey(entry.getKey()))
                    packageMap.put(entry.getKey(), entry.getValue());
                else {
                    iterator.remove();
                    flag = true;
                }
            }

            // The cache entry is rewritten only when entries were dropped.
            if (flag) {
                String cacheValue = JSON.toJSONString(resourcePackages);
                cache.writeText("KEY_RESOURCE_PACKAGE", cacheValue);
            }
        }

        packages.clear();
        Log.d("FilePackageCacheEx", ">>>>>>>>>>>>>>>>>>>>>end loading\n\n\n");
        Log.d("FilePackageCacheEx", ">>>>>>>>>>>>>Loading result:" + packageMap.size());
    }

    @Override
    public final void addResourcePackage(DiagnosticPackageInfo info) {
        // Saves only resource packages. Each call adds or replaces the entry by application id and
        // rewrites the whole JSON map under KEY_RESOURCE_PACKAGE.
        if (info != null && info.isResourcePackage()) {
            if (resourcePackages == null)
                resourcePackages = new HashMap();

            resourcePackages.put(info.getApplicationId(), info);
            String cacheValue = JSON.toJSONString(resourcePackages);
            cache.writeText("KEY_RESOURCE_PACKAGE", cacheValue);
        }
    }

    /**
     * Recursively looks for version folders inside Vehicles directories and parses at most one
     * package per directory. The first version folder that yields a package ends the scan of its
     * siblings. Packages with an entry assembly go straight into packageMap; the others go into
     * outputInfos for loadPackages to finish.
     */
    public final void scanDirectory(String path, ArrayList<DiagnosticPackageInfo> outputInfos) {
        final File[] files = new File(path).listFiles(new PackageFileFilter(0));
        // listFiles returns null when path is not a readable directory, which ends this branch.
        if (files == null)
            return;

        final int length = files.length;

        // Siblings are sorted with VersionComparator only when the first name contains a version
        // such as V12.30.
        if (length > 1) {
            final Pattern pattern = Pattern.compile("(?i)V(\\d+\\.\\d+)");

            if (pattern.matcher(files[0].getName()).find())
                Arrays.sort(files, new VersionComparator(0));
        }

        String culture = selectedCulture;

        for (int i = 0; i < length; i++) {
            File subFolder = files[i];
            String subFolderName = subFolder.getName();

            Pattern pattern = Pattern.compile("/Vehicles/");

            // Only paths containing /Vehicles/ with forward slashes take this branch; other
            // folders are simply descended into at the end of the loop.
            if (pattern.matcher(subFolder.getPath()).find()) {
                pattern = Pattern.compile("(?i)V(\\d+\\.\\d+)");

                // A folder without a V<major>.<minor> part in its name is searched one level
                // deeper.
                if (!pattern.matcher(subFolderName).find()) {
                    scanDirectory(subFolder.getAbsolutePath(), outputInfos);

                    continue;
                }

                // The version folder's parent is the package folder handed to the parser.
                String packagePath = subFolder.getParent();
                subFolderName = subFolder.getName();

                // Prefer the version folder that has data for the selected culture
                if (length > 1) {
                    for (File resolved : files) {
                        if (StringHelper.fileExists(resolved.getPath() + File.separator + DataUtils.getCountryCode(culture) + "_DATA.MDB")) {
                            subFolderName = resolved.getName();

                            break;
                        }
                    }
                }

                // A partial-install marker names a leftover path that gets removed
                File flagFile = new File(StringHelper.concatThree(packagePath, File.separator, "Draronex.partial"));

                if (flagFile.exists()) {
                    String installPath = FileUtils.readText(flagFile, "");

                    // An empty marker, or one naming a missing path, is ignored and parsing goes
                    // ahead. Otherwise the named directory and the marker are deleted and this
                    // folder is skipped.
                    if (TextUtils.isEmpty(installPath) || !StringHelper.fileExists(installPath)) {

                    } else {
                        FileUtils.deleteDirectory(installPath);
                        FileUtils.deleteFile(flagFile.getPath());

                        continue;
                    }
                }

                // An unfinished unzip leaves a temp file; clean up what it points to
                String tmpName = subFolder.getParentFile().getName();
                // The temp file lies in the root folder, named after the package folder, for
                // example root/Toyota_UNZIP.temp.
                String tmpPath = rootPath + File.separator + tmpName + "_UNZIP.temp";

                if (StringHelper.fileExists(tmpPath)) {
                    String text = FileUtils.readText(new File(tmpPath), "");

                    // An empty temp file leads to removal of the whole package folder. The temp
                    // file is deleted only if that succeeded, and the folder is skipped either
                    // way.
                    if (TextUtils.isEmpty(text)) {
                        if (FileUtils.deleteDirectory(subFolder.getParentFile().getPath()))
                            FileUtils.deleteFile(tmpPath);

                        continue;
                    } else {
                        // Expects exactly name=filename. For "x=V1.00" the target is V1.00 inside
                        // the package folder, deleted only if it exists and its canonical path
                        // lies under that folder. Any other content falls through to parsing.
                        String[] entries = text.split("=");

                        if (!CollectionUtils.isEmptyArray(entries) && entries.length == 2) {
                            String name = entries[0];
                            String filename = entries[1];
                            String filePath = subFolder.getParent() + File.separator + filename;

                            if (isWithin(subFolder.getParentFile(), new File(filePath)) && StringHelper.fileExists(filePath)) {
                                if (FileUtils.deleteDirectory(filePath))
                                    FileUtils.deleteFile(tmpPath);

                                continue;
                            }
                        }
                    }
                }

                // The parser gets the chosen version folder name, which may differ from subFolder
                // after the culture-data check above.
                PackageParserV1 packageParser = new PackageParserV1(packagePath, productId, culture, subFolderName, prodMacro);
                DiagnosticPackageInfo info = packageParser.getPackageInfo();

                if (info == null)
                    continue;

                Log.d("FilePackageCacheEx", info.getApplicationId() + "=" + info.getText() + "," + info.getInstallPath() + "," + info.getVersionName());
                String text = info.getText();

                // Packages whose names look garbled are written to an error list
                if (!TextUtils.isEmpty(text)) {
                    pattern = Pattern.compile("\\s*|\t*|\r*|\n*");
                    text = pattern.matcher(text).replaceAll("");
                    text = text.replaceAll("\\p{P}", "");
                    text = text.trim();
                    char[] chars = text.toCharArray();
                    // join counts the characters left after stripping that are not letters or
                    // digits; err counts those among them outside the listed CJK and punctuation
                    // blocks.
                    float join = 0.0f;
                    float err = 0.0f;

                    for (int j = 0; j < chars.length; j++) {
                        char ch = chars[j];

                        if (!Character.isLetterOrDigit(ch)) {
                            Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);

                            if (!(block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) &&
                                    !(block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) &&
                                    !(block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) &&
                                    !(block == Character.UnicodeBlock.GENERAL_PUNCTUATION) &&
                                    !(block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION) &&
                                    !(block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS))
                                err += 1.0f;

                            join += 1.0f;
                        }
                    }

                    // With 5 such characters, 3 of them outside those blocks, f is 0.6 and the
                    // package is recorded. If none remain, 0/0 gives NaN, which fails the
                    // comparison.
                    final float f = err / join;

                    if (f > 0.4) {
                        String errorFile = String.valueOf(AppContextProvider.getContext().getExternalFilesDir(null)) + File.separator + "Diagnosis" + File.separator + "errorPack.txt";
                        FileUtils.writeString(errorFile, info.getApplicationId() + "=" + info.getInstallPath() + "\n", "", false);
                    }
                }

                // Both paths return, so no further sibling folders are parsed once one package is
                // found.
                if (!TextUtils.isEmpty(info.getEntryAssembly())) {
                    packageMap.put(info.getApplicationId(), info);

                    return;
                }

                outputInfos.add(info);

                return;
            }

            scanDirectory(subFolder.getAbsolutePath(), outputInfos);
        }
    }

    /**
     * Resolves both paths canonically, which removes .. and symbolic links. A separator is
     * appended to the base so /a/b does not accept /a/bc. Any IOException yields false.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
