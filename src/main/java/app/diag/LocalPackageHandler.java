/*
 * Applies package service notifications to a shared LocalPackageCache on its looper's thread: a
 * full package tree, a single package update, an uninstall, a package selection or a plain
 * listener refresh. A full tree replaces menuRoot, rebuilds the dependency graph and adds virtual
 * app entries. A single update is merged into the existing tree and links dependency summaries
 * through the graph. After a change, the vehicles node is rendered with toShortString into
 * cachedCulture; that field and menuRoot are written under cache.treeLock before listeners are
 * notified.
 */
package app.diag;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.diagnosis.storage.DiagnosisPaths;
import app.packages.LinkType;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.DiagnosticAppHelper;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.CollectionUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.settings.AppState;
import com.draronex.settings.ClientConfigManager;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.StateTracker;
import com.draronex.settings.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class LocalPackageHandler extends Handler {
    /**
     * time of the last package info update
     */
    public long lastUpdateTime;
    public final LocalPackageCache cache;


    public LocalPackageHandler(final LocalPackageCache c,
                        final Looper looper) {
        super(looper);
        cache = c;
    }

    /**
     * Ignored until a tree with children has been loaded, because the update is merged into
     * cache.menuRoot rather than building a tree of its own.
     */
    public final void updatePackageInfo(final DiagnosticPackageInfo packageInfo) {
        if (packageInfo == null) {
            return;
        }

        DiagnosticPackageMenuNode root = cache.menuRoot;
        if (root == null || root.getChildren() == null) {
            return;
        }
        // upsertNode returns this package's node, which the JSON branch passes to
        // appendDependencySummary.
        final DiagnosticPackageMenuNode updated = DiagnosticPackageMenuNode.upsertNode(cache.menuRoot, packageInfo);
        DiagnosticPackageMenuNode vehicleNode = LocalPackageCache.findVehiclesNode(cache.menuRoot);
        ClientConfigManager.pruneVehicleNodes(vehicleNode, cache.culture);
        final Boolean supportTpms = cache.appCore.settings.state.productInfo.getModelProfile().getSupportTpms();
        if (supportTpms != null && supportTpms) {
            // Car JSON is reloaded only when the model has the supportTpms flag set and the
            // package id matches one of TPMS_APP_IDS, ignoring case.
            if (CollectionUtils.containsIgnoreCase(packageInfo.getApplicationId(),
                    LocalPackageCache.TPMS_APP_IDS)) {
                cache.loadCarJson(packageInfo);
            }
        }
        if (DiagnosticPackageManager.getLinkType(packageInfo) == LinkType.JSON) {
            DiagnosticPackageManager.appendDependencySummary(updated, vehicleNode);
            // register the dependencies declared by a SchemaV1 package
            if (packageInfo.getSchema().equals("SchemaV1")) {
                final String[] dependencies = packageInfo.getDependencies();
                if (dependencies != null && dependencies.length != 0) {
                    for (String dependency : dependencies) {
                        // The declared dependency is the graph key and this package its target, so
                        // dependsOn maps each dependency id to the JSON packages that declared it;
                        // a SchemaV1 package "P" declaring "D" yields dependsOn["D"] = ["P"].
                        cache.dependencyResolver.addDependency(dependency, packageInfo.getApplicationId());
                    }
                }
            }
        } else {
            // A non-JSON package looks itself up as a key, and each declaring package found under
            // the vehicles node is passed to appendDependencySummaryLow.
            final DependencyGraph graph = cache.dependencyResolver;
            final String applicationId = packageInfo.getApplicationId();
            final List<String> targets;
            synchronized (graph.dependsOn) {
                if (graph.dependsOn.containsKey(applicationId)) {
                    targets = graph.dependsOn.get(applicationId);
                } else {
                    targets = null;
                }
            }
            if (targets != null && targets.size() > 0) {
                DiagnosticPackageInfo dpackage;
                for (String target : targets) {
                    dpackage = DiagnosticPackageManager.getPackageFromNode(vehicleNode, target);
                    if (dpackage != null) {
                        DiagnosticPackageManager.appendDependencySummaryLow(vehicleNode, dpackage);
                    }
                }
                // This empties the list stored in the graph itself, so a later update of the same
                // package finds no declaring packages until they are registered again or a full
                // tree rebuilds the graph.
                targets.clear();
            }
        }
        synchronized (cache.treeLock) {
            // Virtual apps are added once per vehicles node, and addVirtualPackages creates a node
            // when there is none, so the short string is never taken from null.
            if (vehicleNode == null || !vehicleNode.isHasVirtualPackages()) {
                vehicleNode = addVirtualPackages(vehicleNode);
            }
            cache.cachedCulture = null;
            cache.cachedCulture = vehicleNode.toShortString();
        }
    }

    /**
     * Builds virtual package entries from model profile flags and appends them under a new
     * "VirtualApps" child of the node, creating a "/Vehicles" root when node is null. Entries get
     * paths such as "/Vehicles/VirtualApps/ECU_PICT" and type 1, and the node is flagged as having
     * virtual packages. With no entries, nothing is added.
     */
    public final DiagnosticPackageMenuNode addVirtualPackages(DiagnosticPackageMenuNode node) {
        final AppCore core = cache.appCore;
        final ArrayList<DiagnosticPackageInfo> vpacks = new ArrayList<>();
        try {
            final StateTracker settings = core.settings;
            final ModelProfile modelProfile = settings.state.productInfo.getModelProfile();
            final UserProfile userProfile = settings.state.productInfo.getUserProfile();
            final boolean ecuFlash = ModelProfile.isDiagnosisEcuFlash();
            final AppState state = settings.state;
            // On ECU flash devices the OBD preview and screen recorder entries are left out; the
            // OBD preview also needs the zh-CN culture.
            if (!ecuFlash) {
                if (modelProfile.getSupportOBDPreview() && "zh-CN".equals(userProfile.getCulture())) {
                    final DiagnosticPackageInfo info = new DiagnosticPackageInfo();
                    info.setApplicationId("LXH_VIR_OBDPREVIEW");
                    info.setSelectedCulture(state.productInfo.getUserProfile().getCulture());
                    info.setIconPath("ignored");
                    vpacks.add(info);
                }
                if (modelProfile.getSupportEndoscope() != null && modelProfile.getSupportEndoscope()) {
                    final DiagnosticPackageInfo info = new DiagnosticPackageInfo();
                    info.setApplicationId("LXH_VIR_SCREENRECORDER");
                    info.setSelectedCulture(state.productInfo.getUserProfile().getCulture());
                    info.setIconPath("ignored");
                    vpacks.add(info);
                }
            }
            // The ECU picture entry appears only when that directory exists, and its absolute path
            // becomes the entry assembly.
            final File ecuPictures = new File(DiagnosisPaths.draronexDir(core.context) + "/ECU_PICT");
            if (ecuPictures.exists()) {
                final String absolutePath = ecuPictures.getAbsolutePath();
                final DiagnosticPackageInfo info = new DiagnosticPackageInfo();
                info.setEntryAssembly(absolutePath);
                info.setApplicationId("ECU_PICT");
                info.setSelectedCulture(state.productInfo.getUserProfile().getCulture());
                info.setIconPath("ignored");
                vpacks.add(info);
            }
            if (modelProfile.getA30SeriesApp() != null && modelProfile.getA30SeriesApp()) {
                vpacks.add(DiagnosticAppHelper.createPackageInfo(core));
            }
            if (modelProfile.getSupportPDFFile() != null && modelProfile.getSupportPDFFile()) {
                final DiagnosticPackageInfo info = new DiagnosticPackageInfo();
                info.setEntryAssembly(null);
                info.setApplicationId("LXH_VIR_PDF_FILE");
                info.setSelectedCulture(state.productInfo.getUserProfile().getCulture());
                info.setIconPath("ignored");
                vpacks.add(info);
            }
        } catch (Exception ex) {
            // An exception while reading settings is logged, and the entries collected before it
            // are still added.
            ex.printStackTrace();
        }
        if (node == null) {
            node = new DiagnosticPackageMenuNode();
            node.setParent(null);
            node.setPackageInfo(null);
            node.setPath("/Vehicles");
            node.setText("Vehicles");
            node.setType((byte) 0);
            node.setChildren(new ArrayList<>());
        }
        // Each call adds a new group, so callers that reuse a node check isHasVirtualPackages
        // first to avoid a second one.
        if (vpacks.size() > 0) {
            DiagnosticPackageMenuNode virapp = new DiagnosticPackageMenuNode();
            virapp.setParent(node);
            virapp.setPackageInfo(null);
            virapp.setPath(node.getPath() + "/VirtualApps");
            virapp.setText("VirtualApps");
            virapp.setType((byte) 0);
            virapp.setChildren(new ArrayList<>());
            for (int i = 0; i < vpacks.size(); i++) {
                final DiagnosticPackageMenuNode vapp = new DiagnosticPackageMenuNode();
                vapp.setParent(virapp);
                vapp.setPackageInfo(vpacks.get(i));
                vapp.setPath(
                        virapp.getPath()
                                + "/" + vpacks.get(i).getApplicationId());
                vapp.setText(vpacks.get(i).getApplicationId());
                vapp.setType((byte) 1);
                virapp.getChildren().add(vapp);
            }
            node.getChildren().add(virapp);
            node.setHasVirtualPackages(true);
        }
        return node;
    }

    /**
     * rebuilds the cached package tree from a service notification
     *
     * @param msg message
     */
    public final void onPackageTree(final DiagnosticPackageServiceNotification msg) {
        // A tree for a culture other than the loaded one is dropped, and the loading flag is
        // cleared just as at the end.
        if (!cache.culture.equals(cache.loadedCulture)) {
            cache.loading.set(false);
            return;
        }

        // fetch package tree
        DiagnosticPackageMenuNode packages = msg.getTree();
        // take the vehicles node of the tree
        packages = LocalPackageCache.findVehiclesNode(packages);
        final int length = packages == null ? 0 : packages.getChildren().size();
        Log.d("LocalPackageCache", "package category number " + length);
        ClientConfigManager.pruneVehicleNodes(packages, cache.culture);
        if (packages != null && AppUtils.getVersionCode(cache.appCore.context) < 4003) {
            // pdf paths are only resolved below version code 4003
            cache.resolvePdfPaths(packages);
        }
        DiagnosticPackageManager.appendDependencySummary(packages, packages);
        // rebuild the dependency graph of the packages
        cache.dependencyResolver.clear();
        // The graph is emptied and refilled from this tree, replacing entries left by earlier
        // single updates.
        cache.collectDependencies(packages);
        // The returned node is kept because addVirtualPackages creates one when the tree had no
        // vehicles node.
        packages = addVirtualPackages(packages);
        final Boolean supportTpms = cache.appCore.settings.state.productInfo.getModelProfile().getSupportTpms();
        if (supportTpms != null && supportTpms) {
            // clear old cache, new will create
            cache.carJsons.clear();
            // Car JSON is collected from the whole notification tree, not only the vehicles node.
            cache.collectCarJson(msg.getTree());
        }
        // If the cultures no longer match here, the previous menuRoot and cached string stay in
        // place, while the graph and car JSON rebuilt above are kept.
        if (cache.culture.equals(cache.loadedCulture)) {
            synchronized (cache.treeLock) {
                // menuRoot holds the full tree, while the cached string covers only its vehicles
                // node.
                cache.menuRoot = msg.getTree();
                cache.cachedCulture = null;
                cache.cachedCulture = packages.toShortString();
            }
            cache.notifyListeners();
        }
        System.gc();
        cache.loading.set(false);
    }

    /**
     * Takes a comma-separated id list, so "A,B" is handled as "A" and "B". Each node found in
     * menuRoot is removed from its parent, and a parent left empty is removed from its own parent.
     * Returns true if at least one removal happened, after refreshing the cached string.
     */
    public final boolean removePackages(final String pids) {
        if(TextUtils.isEmpty(pids)) {
            return false;
        }
        boolean removed = false;
        String[] ids;
        if (pids.contains(",")) {
            ids = pids.split(",");
        } else {
            ids = new String[]{pids};
        }
        for (int i = 0; i < ids.length; i++) {
            DiagnosticPackageMenuNode node
                    = DiagnosticPackageManager.getPackageNodeFromNode(cache.menuRoot, ids[i]);
            if (node != null) {
                DiagnosticPackageMenuNode parent = node.getParent();
                if (parent != null) {
                    removed |= parent.getChildren().remove(node);
                    if (parent.getChildren().size() == 0) {
                        // A parent with no parent of its own makes this call throw; the error is
                        // logged and the remaining ids are still processed.
                        try {
                            parent.getParent().getChildren().remove(parent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        if (!removed) {
            return false;
        }
        DiagnosticPackageMenuNode packages = LocalPackageCache.findVehiclesNode(cache.menuRoot);
        synchronized (cache.treeLock) {
            cache.cachedCulture = null;
            cache.cachedCulture = packages.toShortString();
        }
        return true;
    }

    /**
     * An exception in any case is logged and paused is cleared, so a failure never leaves it set.
     */
    @Override
    public final void handleMessage(final Message msg) {
        final LocalPackageCache c = cache;
        try {
            switch (msg.what) {
                // select a package
                case 1989:
                    // Only issues the request with this cache's tag; nothing is stored here.
                    c.appCore.packageManager.getPackageInfo(msg.obj.toString(), "LocalPackageCache");
                    return;
                // package info updated
                case 1990:
                    updatePackageInfo(
                            ((DiagnosticPackageServiceNotification) msg.obj).getPackageInfo()
                    );
                    // stop blocking
                    c.paused.set(false);
                    // lastUpdateTime starts at 0, so the first update notifies. Updates at 10000,
                    // 11000 and 12000 ms notify only at 10000, because the time is recorded on
                    // every update; a steady stream under 3 s apart notifies once.
                    long time = System.currentTimeMillis();
                    // check to see if it has been a while to update the view
                    if ((time - lastUpdateTime) > 3000L) {
                        c.notifyListeners();
                    }
                    lastUpdateTime = time;
                    return;
                // package tree
                case 1987:
                    this.onPackageTree((DiagnosticPackageServiceNotification) msg.obj);
                    return;
                // uninstall
                case 1988:
                    // Listeners are notified only when at least one node was removed.
                    final boolean modified = this.removePackages(msg.obj.toString());
                    // stop blocking
                    c.paused.set(false);
                    if (modified) {
                        c.notifyListeners();
                    }
                    return;
                // notify listeners
                case 1991:
                    c.notifyListeners();
                    return;
                default:
                    return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            c.paused.set(false);
            return;
        }
    }
}
