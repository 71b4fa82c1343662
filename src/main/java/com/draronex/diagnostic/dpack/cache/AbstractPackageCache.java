/*
 * Keeps an in-memory catalog of diagnostic packages keyed by application id and turns it into a
 * menu tree for one culture. Subclasses fill the map through loadPackages, which queryPackages
 * calls when the map is empty. They receive each new or changed entry through addResourcePackage.
 * queryPackages filters the map for a culture, buildMenu passes that result to buildMenuTree, and
 * selectCulture rewrites each entry's localized fields in place. add2 and remove guard the map
 * with the lock object, while selectCulture and buildMenu synchronize on the instance itself.
 */
package com.draronex.diagnostic.dpack.cache;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageCultureInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;

import app.files.FileUtils;
import R.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractPackageCache implements PackageCacheContract{
    /**
     * Maps application id to its DiagnosticPackageInfo. mergeInfo, selectCulture and queryPackages
     * change the stored objects in place, so callers that already hold a returned info see those
     * edits.
     */
    public ConcurrentHashMap packageMap;
    /**
     * Last culture applied by selectCulture. It is null until the first non-empty culture is
     * selected, and it is compared with equals rather than isSameLocale.
     */
    public String selectedCulture;
    /**
     * Monitor used by add2 and remove. The base class never creates it, so a subclass must assign
     * it before those methods run.
     */
    public Object lock;

    /**
     * Adds one leaf per package that has a culture entry matching culture, creating folder nodes
     * under menu for each segment of that entry's top menu path. Folder lookup compares whole
     * paths case-insensitively, so "/Asia" and "/ASIA" share one folder. menu must already have a
     * non-null children list.
     */
    public static void buildMenuTree(DiagnosticPackageMenuNode menu, DiagnosticPackageInfo[] packages, String culture) {
        for (final DiagnosticPackageInfo info : packages) {
            final DiagnosticPackageCultureInfo[] infos = info.getCultureInformationList();
            if (infos == null)
                continue;
            DiagnosticPackageCultureInfo[] infos2 = infos;
            int len = infos.length;
            DiagnosticPackageCultureInfo info2 = null;

            // Picks the first culture entry whose locale matches. info2 is reset after every miss,
            // so it is non-null after the loop only when the break was reached.
            for (int j = 0; j < len; j++) {
                info2 = infos2[j];
                if (DataUtils.isSameLocale(info2.getCulture(), culture))
                    break;

                info2 = null;
            }

            // Packages with no culture list or no matching culture get no menu entry.
            if (info2 == null)
                continue;

            DiagnosticPackageMenuNode node1 = menu;
            DiagnosticPackageMenuNode node2 = null;
            String path = info2.getTopMenuPath();

            // For "/" no non-empty segments remain, so the leaf hangs directly under menu.
            // Otherwise one leading slash is dropped, so "/Asia/Toyota" splits into the two
            // segments Asia and Toyota.
            if (path.equals("/")) {
                node1 = menu;
            } else if (path.startsWith("/")) {
                path = path.substring(1);
            }

            String[] segments = path.split("/");
            String path2 = "";

            // Walk the menu path, creating missing folder nodes on the way
            for (int j = 0; j < segments.length; j++) {
                // Empty segments, as from doubled slashes, are skipped and add no level.
                if (TextUtils.isEmpty(segments[j])) {

                } else {
                    // Extends the running folder path with this segment after a slash; that path
                    // is the key compared against existing children.
                    path2 = StringHelper.newBuilderTwo(path2, "/").append(segments[j]).toString();
                    node2 = null;

                    if (node1.getChildren() != null && node1.getChildren().size() != 0)
                        for (final DiagnosticPackageMenuNode child : node1.getChildren()) {
                            if (child.getPath().toLowerCase(Locale.ENGLISH).equals(path2.toLowerCase(Locale.ENGLISH))) {
                                node2 = child;

                                break;
                            }
                        }

                    // No existing child matched, so a folder node is created (type 0, no package
                    // info) and the walk descends into it.
                    if (node2 == null) {
                        DiagnosticPackageMenuNode node = new DiagnosticPackageMenuNode();
                        node.setPath(path2);
                        node.setChildren(new ArrayList<>());
                        node.setType((byte) 0);
                        node.setText(segments[j]);
                        node.setParent(node1);
                        node.setPackageInfo(null);
                        node1.getChildren().add(node);
                        node1 = node;
                    } else {
                        node1 = node2;
                    }
                }
            }

            // Leaf node of type 1 with no children; its path is the top menu path followed by the
            // application id.
            DiagnosticPackageMenuNode node = new DiagnosticPackageMenuNode();
            node.setPath(info2.getTopMenuPath() + "/" + info.getApplicationId());
            node.setChildren(null);
            node.setType((byte) 1);
            node.setText(info2.getText());
            node.setParent(node1);
            // A fresh info is built instead of reusing info. Text, top menu path, function PDF
            // path and culture come from the matched culture entry, and the rest from the package,
            // so the leaf carries values for culture even if info's own fields hold another
            // culture.
            DiagnosticPackageInfo info3 = new DiagnosticPackageInfo();
            info3.setEntryAssembly(info.getEntryAssembly());
            info3.setApplicationId(info.getApplicationId());
            info3.setFuncPdfPath(info2.getFuncPdfPath());
            info3.setSelectedCulture(info2.getCulture());
            info3.setDependencies(info.getDependencies());
            info3.setInstallPath(info.getInstallPath());
            info3.setLaunchedTimes(info.getLaunchedTimes());
            info3.setRunning(info.isRunning());
            info3.setSchema(info.getSchema());
            info3.setText(info2.getText());
            info3.setTopMenuPath(info2.getTopMenuPath());
            info3.setVersionCode(info.getVersionCode());
            info3.setVersionName(info.getVersionName());
            node.setPackageInfo(info3);
            node1.getChildren().add(node);
        }
    }

    /**
     * Fills packageMap from the subclass's source; queryPackages calls it only when the map is
     * empty.
     */
    public abstract void loadPackages();

    /**
     * Inserts info when its application id is new and hands it to addResourcePackage. For a known
     * id it calls mergeInfo with isNotNull false, which overwrites every field of the stored
     * entry, nulls included. Null input is ignored.
     */
    public final void add2(final DiagnosticPackageInfo info) {
        if (info == null)
            return;

        synchronized (lock) {
            if (!packageMap.containsKey(info.getApplicationId())) {
                packageMap.put(info.getApplicationId(), info);
                addResourcePackage(info);

                return;
            }

            mergeInfo(info, false);
        }
    }

    /**
     * Returns a package with the given application id that is either a resource package, accepted
     * for any culture, or lists a culture matching culture and passes the check below. Returns
     * null when none qualifies. The map is read without the lock.
     */
    public final DiagnosticPackageInfo findPackage(String culture, String application) {
        DiagnosticPackageInfo info = null;


        for (DiagnosticPackageInfo info1 : (Collection<DiagnosticPackageInfo>) packageMap.values()) {
            if (!info1.getApplicationId().equals(application))
                continue;

            if (info1.isResourcePackage())
                return info1;

            // A culture match is not enough on its own. The package also needs one of these: no
            // usable libscan_r27d_x64.so under its install path, a non-empty entry assembly, or at
            // least one dependency. A package with no cultures never matches.
            String[] cultures = info1.getCultures();

            if (cultures != null && cultures.length != 0)
                for (String culture1 : cultures)
                    if (DataUtils.isSameLocale(culture, culture1) && (!FileUtils.isPathUsable(info1.getInstallPath() + File.separator + "libscan_r27d_x64.so") || !TextUtils.isEmpty(info1.getEntryAssembly()) || info1.getDependencies() != null && info1.getDependencies().length > 0)) {
                        info = info1;

                        break;
                    }
        }

        return info;
    }

    /**
     * Returns the packages shown for culture, loading the map first if it is empty. An empty
     * culture skips both loading and filtering and returns every entry in the map.
     */
    public final DiagnosticPackageInfo[] queryPackages(String culture) {
        StringBuilder builder = StringHelper.newBuilderThree(">>>>>>>>>>>>>>>>>loading:", culture, ",all=");

        Log.d("CACHE", builder.append(packageMap.size()).toString());

        if (!TextUtils.isEmpty(culture)) {
            if (packageMap.size() == 0)
                loadPackages();

            ArrayList<DiagnosticPackageInfo> packages = new ArrayList<>();
            int j;

            for (final Iterator iterator = packageMap.values().iterator(); iterator.hasNext(); ) {
                final DiagnosticPackageInfo info = (DiagnosticPackageInfo) iterator.next();
                final String[] cultures = info.getCultures();

                // Resource packages are always included. Packages with empty display text are
                // logged and left out, and so are those without any cultures.
                if (info.isResourcePackage())
                    packages.add(info);
                else if (TextUtils.isEmpty(info.getText())) {
                    Log.e("CACHE", ">>>>>>>>The name of the empty：" + info.getInstallPath());

                } else if (cultures != null && cultures.length != 0) {

                    // A package without an entry assembly borrows the one from its first
                    // dependency, if that dependency is in the map. This edits the stored info, so
                    // the borrowed value persists.
                    if (TextUtils.isEmpty(info.getEntryAssembly()) && info.getDependencies() != null && info.getDependencies().length > 0) {
                        DiagnosticPackageInfo package1 = (DiagnosticPackageInfo) packageMap.get(info.getDependencies()[0]);

                        if (package1 != null)
                            info.setEntryAssembly(package1.getEntryAssembly());
                    }

                    j = 0;
                    int len = cultures.length;

                    while (j < len) {
                        String culture2 = cultures[j];

                        // Same acceptance check as findPackage; the break adds each package at
                        // most once.
                        if (DataUtils.isSameLocale(culture, culture2) && (!FileUtils.isPathUsable(info.getInstallPath() + File.separator + "libscan_r27d_x64.so") || !TextUtils.isEmpty(info.getEntryAssembly()) || info.getDependencies() != null && info.getDependencies().length > 0)) {
                            packages.add(info);

                            break;
                        }

                        j++;
                    }
                }
            }

            Log.d("CACHE", ">>>>>>>>>>>>>>>>>loading result:" + packages.size());

            if (packages.size() == 0)
                return new DiagnosticPackageInfo[0];

            DiagnosticPackageInfo[] result = new DiagnosticPackageInfo[packages.size()];
            packages.toArray(result);

            return result;
        }

        // Unfiltered result for an empty culture: every entry, whatever its text or cultures.
        DiagnosticPackageInfo[] result = new DiagnosticPackageInfo[packageMap.size()];

        packageMap.values().toArray(result);

        return result;
    }

    /**
     * Called by add2 for each newly inserted entry and by mergeInfo after it changes a stored
     * entry.
     */
    public abstract void addResourcePackage(DiagnosticPackageInfo info);

    /**
     * Creates a new root folder node with path and text "/" on every call and fills it from
     * queryPackages(culture) via buildMenuTree.
     */
    public final synchronized DiagnosticPackageMenuNode buildMenu(String culture) {
        DiagnosticPackageMenuNode menuRoot = new DiagnosticPackageMenuNode();
        menuRoot.setChildren(new ArrayList<>());
        menuRoot.setPackageInfo(null);
        menuRoot.setParent(null);
        menuRoot.setPath("/");
        menuRoot.setText("/");
        menuRoot.setType((byte) 0);
        DiagnosticPackageInfo[] packages = queryPackages(culture);

        buildMenuTree(menuRoot, packages, culture);
        return menuRoot;
    }

    /**
     * Under the lock, removes and returns the entry for application, or returns null when the id
     * is absent.
     */
    public final DiagnosticPackageInfo remove(String application) {
        synchronized (lock) {
            if (packageMap.containsKey(application)) {
                DiagnosticPackageInfo result = (DiagnosticPackageInfo) packageMap.get(application);
                packageMap.remove(application);

                return result;
            }
        }

        return null;
    }

    /**
     * Switches stored packages to culture by copying the fields of each one's first matching
     * culture entry into it. Does nothing for an empty culture or one equal to selectedCulture.
     * Packages already on culture, or with no list or no match, keep their current values.
     */
    public final synchronized void selectCulture(String culture) {
        if (!TextUtils.isEmpty(culture) && !culture.equals(selectedCulture)) {
            for (final DiagnosticPackageInfo info : (Collection<DiagnosticPackageInfo>) packageMap.values()) {
                if (info.getSelectedCulture() == null || !info.getSelectedCulture().equals(culture))
                    if (info.getCultureInformationList() != null) {
                        DiagnosticPackageCultureInfo info0 = null;
                        DiagnosticPackageCultureInfo[] infos = info.getCultureInformationList();
                        int j = 0;

                        // Linear search that leaves info0 null when j runs past the end without a
                        // locale match.
                        while (true) {
                            if (j >= infos.length) {

                            } else {
                                DiagnosticPackageCultureInfo info1 = infos[j];

                                if (DataUtils.isSameLocale(info1.getCulture(), culture)) {
                                    info0 = info1;

                                    break;
                                }

                                ++j;

                                continue;
                            }

                            break;
                        }

                        if (info0 != null) {
                            info.setSelectedCulture(info0.getCulture());
                            info.setText(info0.getText());
                            info.setIconPath(info0.getIconPath());
                            info.setTopMenuPath(info0.getTopMenuPath());
                            info.setKeywords(info0.getKeywords());
                            info.setDescription(info0.getDescription());
                            info.setFuncPdfPath(info0.getFuncPdfPath());
                            info.setVersionName(info0.getVersionName());
                        }
                    }
            }

            // Recorded even if no package had a matching entry, so a repeat call with the same
            // culture is skipped.
            selectedCulture = culture;
        }
    }

    // With isNotNull set, only non-null values of info are copied over
    public final void mergeInfo(DiagnosticPackageInfo info, boolean isNotNull) {
        // Needs an existing entry for info's id. The stored object is updated in place rather than
        // replaced, so references handed out earlier see the changes.
        if (info == null)
            return;

        final String application = info.getApplicationId();

        if (!packageMap.containsKey(application))
            return;

        final DiagnosticPackageInfo info2 = (DiagnosticPackageInfo) packageMap.get(application);

        boolean changed = false;

        if (!isNotNull || info.getText() != null) {
            info2.setText(info.getText());
            changed = true;
        }

        if (!isNotNull || info.getIconPath() != null) {
            info2.setIconPath(info.getIconPath());
            changed = true;
        }

        if (!isNotNull || info.getTopMenuPath() != null) {
            info2.setTopMenuPath(info.getTopMenuPath());
            changed = true;
        }

        if (!isNotNull || info.getKeywords() != null) {
            info2.setKeywords(info.getKeywords());
            changed = true;
        }

        if (!isNotNull || info.getDescription() != null) {
            info2.setDescription(info.getDescription());
            changed = true;
        }

        if (!isNotNull || info.getFuncPdfPath() != null) {
            info2.setFuncPdfPath(info.getFuncPdfPath());
            changed = true;
        }

        if (!isNotNull || info.getInstallPath() != null) {
            info2.setInstallPath(info.getInstallPath());
            changed = true;
        }

        if (!isNotNull || info.getVersionName() != null) {
            info2.setVersionName(info.getVersionName());
            changed = true;
        }

        if (!isNotNull || info.getVersionCode() != null) {
            info2.setVersionCode(info.getVersionCode());
            changed = true;
        }

        // Cultures are copied without setting changed, so on their own they do not trigger
        // addResourcePackage.
        if (!isNotNull || info.getCultures() != null) {
            info2.setCultures(info.getCultures());
        }

        if (!isNotNull || info.getSelectedCulture() != null) {
            info2.setSelectedCulture(info.getSelectedCulture());
            changed = true;
        }
        if (!isNotNull || info.getInstallTime() != null) {
            info2.setInstallTime(info.getInstallTime());
            changed = true;
        }

        if (!isNotNull || info.getLastLaunchTime() != null) {
            info2.setLastLaunchTime(info.getLastLaunchTime());
            changed = true;
        }

        if (!isNotNull || info.getLastUpdateTime() != null) {
            info2.setLastUpdateTime(info.getLastUpdateTime());
            changed = true;
        }

        if (!isNotNull || info.isRunning() != null) {
            info2.setRunning(info.isRunning());
            changed = true;
        }

        if (!isNotNull || info.isLocked() != null) {
            info2.setLocked(info.isLocked());
            changed = true;
        }

        if (!isNotNull || info.isKeepUpdateHistory() != null) {
            info2.setKeepUpdateHistory(info.isKeepUpdateHistory());
            changed = true;
        }

        if (!isNotNull || info.getLaunchedTimes() != null) {
            info2.setLaunchedTimes(info.getLaunchedTimes());
            changed = true;
        }

        if (!isNotNull || info.getPermissions() != null) {
            info2.setPermissions(info.getPermissions());
            changed = true;
        }

        if (!isNotNull || info.getDependencies() != null) {
            info2.setDependencies(info.getDependencies());
            changed = true;
        }

        if (!isNotNull || info.getEntryAssembly() != null) {
            info2.setEntryAssembly(info.getEntryAssembly());
            changed = true;
        }

        if (!isNotNull || info.getCultureInformationList() != null) {
            info2.setCultureInformationList(info.getCultureInformationList());
            changed = true;
        }

        // With isNotNull false every branch runs, so changed is always true. addResourcePackage
        // receives the stored object, not info.
        if (changed)
            addResourcePackage(info2);
    }
}
