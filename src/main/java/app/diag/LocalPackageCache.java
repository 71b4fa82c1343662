/*
 * Caches the diagnostic package menu tree and its culture for callers, counting every lookup and
 * every cache hit so each lookup logs a hit rate. A lookup that finds the cache empty asks the
 * package manager for a fresh tree in the user's culture, and clearCache empties the cache so the
 * next lookup refreshes it. Recursive walks over a menu tree fill a dependency graph from SchemaV1
 * app dependencies, fill in missing function PDF paths, and read the per-country car JSON files of
 * TPMS packages into carJsons, which toJson serialises. onStart must run before requestLoad or
 * scheduleReload, since both post to the worker handler it creates.
 */
package app.diag;

import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.peldatix.DiagnosticEventBridge;
import com.draronex.appcore.AppCore;
import com.draronex.diagnostic.framework.CollectionUtils;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;

import app.files.FileUtils;
import packageparser.PackageParserV1;
import service.BaseDatabaseService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalPackageCache extends BaseDatabaseService {

    /**
     * Application ids whose packages collectCarJson reads car JSON from.
     */
    public static final String[] TPMS_APP_IDS = {
            "PS_TPMS", "PS_TPMSEU", "PS_TPMSUS",
            "PS_TPMSJP", "PS_TPMSKR", "PS_TPMSAU",
    };

    /**
     * Bound to the worker thread's looper. onStart creates it and onStop sets it to null, so the
     * posting methods need onStart to have run first.
     */
    public LocalPackageHandler handler;
    public HandlerThread worker;
    /**
     * Counts getCulture and getRootNode calls, and hits counts the calls answered from the cache.
     * onStart resets both.
     */
    public AtomicInteger requests;
    public AtomicInteger hits;

    public DependencyGraph dependencyResolver;
    /**
     * Car JSON objects keyed by application id. A later load for the same id replaces the earlier
     * object.
     */
    public HashMap carJsons;
    public DiagnosticPackageMenuNode menuRoot;
    public String cachedCulture;
    /**
     * Guards menuRoot and cachedCulture between the two getters and clearCache.
     */
    public Object treeLock;

    public AppCore appCore;
    public String culture;
    /**
     * Culture of the last requested tree load. loadCarJson also uses it to pick the country file
     * and the charset.
     */
    public String loadedCulture;
    /**
     * True while a tree load is outstanding. refreshPackageTree skips a repeat request for the
     * same culture while it is set.
     */
    public AtomicBoolean loading;
    /**
     * While true, getCulture and getRootNode busy-wait before they touch the cache.
     */
    public AtomicBoolean paused;

    public ArrayList listeners;
    /**
     * Guards listeners in addListener and notifyListeners.
     */
    public Object listenerLock;

    /**
     * Depth-first, pre-order search for the first node whose text equals "Vehicles" exactly.
     * Children are tried in list order, so a match inside an earlier child's subtree wins over a
     * later sibling. Returns null for a null root or when no node matches, which includes leaves
     * with no children.
     */
    public static DiagnosticPackageMenuNode findVehiclesNode(DiagnosticPackageMenuNode root) {
        DiagnosticPackageMenuNode result = null;
        if (root == null) {
            return null;
        }
        if (root.getText().equals("Vehicles")) {
            return root;
        }
        if (root.getChildren() != null && root.getChildren().size() != 0) {
            Iterator it = root.getChildren().iterator();
            while (it.hasNext()) {
                DiagnosticPackageMenuNode node = (DiagnosticPackageMenuNode) it.next();
                if (node.getText().equals("Vehicles")) {
                    return node;
                }
                result = findVehiclesNode(node);
                if (result != null) {
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    public final void onStart() {
        // Tree requests are handled on this dedicated thread, not on the caller's thread.
        worker = new HandlerThread("packcache$1");
        worker.start();
        handler = new LocalPackageHandler(this, worker.getLooper());

        // Resets the hit-rate counters on each start.
        requests.set(0);
        hits.set(0);
    }

    @Override
    public final void onStop() {
        if (worker != null) {
            worker.quit();
            worker = null;
        }
        handler = null;
        // Drops the dependencies gathered by collectDependencies, so a later start has to rebuild
        // them.
        dependencyResolver.clear();
    }

    public final void addListener(DiagnosticEventBridge listener) {
        synchronized (listenerLock) {
            // Listeners that are equal are ignored, so each listener is called once per
            // notifyListeners run.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Walks folders recursively and, for each SchemaV1 app node, records each declared dependency
     * against the app's id. Other node types, app nodes without package info and apps without
     * dependencies add nothing. Example: app "A" declaring ["B", "C"] calls addDependency("B",
     * "A") and then addDependency("C", "A").
     */
    public final void collectDependencies(DiagnosticPackageMenuNode node) {
        if (node == null) {
            return;
        }
        if (node.getType() == DiagnosticPackageMenuNode.NODE_FOLDER) {
            if (node.getChildren() != null && node.getChildren().size() != 0) {
                for (DiagnosticPackageMenuNode child : node.getChildren()) {
                    collectDependencies(child);
                }
            }

        } else if (node.getType() == DiagnosticPackageMenuNode.NODE_APP) {
            if (node.getPackageInfo() == null) {
                return;
            }
            if (!node.getPackageInfo().getSchema().equals("SchemaV1")) {
                return;
            }
            String[] dependencies = node.getPackageInfo().getDependencies();
            if (dependencies == null || dependencies.length == 0) {
                return;
            }

            for (String dependency : dependencies) {
                String appId = node.getPackageInfo().getApplicationId();
                dependencyResolver.addDependency(dependency, appId);
            }
        }
    }

    /**
     * Recursively fills in the function PDF path of SchemaV1 app nodes that have none. The search
     * uses the install path, the country of the package's selected culture and the product's model
     * macro. Paths that are already set are left alone, and a failed search leaves the field
     * empty.
     */
    public final void resolvePdfPaths(DiagnosticPackageMenuNode node) {
        if (node == null) {
            return;
        }
        if (node.getType() == DiagnosticPackageMenuNode.NODE_FOLDER) {
            if (node.getChildren() != null && node.getChildren().size() != 0) {
                for (DiagnosticPackageMenuNode child : node.getChildren()) {
                    resolvePdfPaths(child);
                }
            }

        } else if (node.getType() == DiagnosticPackageMenuNode.NODE_APP) {
            if (node.getPackageInfo() == null) {
                return;
            }
            if (!node.getPackageInfo().getSchema().equals("SchemaV1")) {
                return;
            }
            if (!TextUtils.isEmpty(node.getPackageInfo().getFuncPdfPath())) {
                return;
            }
            Integer prodMacro = appCore.settings.state.productInfo.getModelProfile().getProdMacro();
            File installPath = new File(node.getPackageInfo().getInstallPath());
            String country = DataUtils.getCountryCode(node.getPackageInfo().getSelectedCulture());
            File result = PackageParserV1.findPdfFile(installPath, country, prodMacro);

            if (result != null) {
                node.getPackageInfo().setFuncPdfPath(result.getAbsolutePath());
            }
        }
    }

    /**
     * Holds this object's monitor and then treeLock. Counts the call, and counts a hit only when
     * cachedCulture is already non-empty. On a miss it calls refreshPackageTree, which does not
     * assign cachedCulture itself, so the value returned is whatever the field holds after that
     * call and may still be empty.
     */
    public final synchronized String getCulture() {
        String result;
        this.requests.incrementAndGet();
        // spin until the pause flag is cleared
        while (this.paused.get()) {
        }

        synchronized (this.treeLock) {
            if (TextUtils.isEmpty(this.cachedCulture)) {
                this.refreshPackageTree();
            } else {
                this.hits.incrementAndGet();
            }
            this.logHitRate();
            result = this.cachedCulture;
        }
        return result;
    }

    /**
     * Works like getCulture, with a null menuRoot counting as the miss. A miss can therefore
     * return null until the field is filled in.
     */
    public final synchronized DiagnosticPackageMenuNode getRootNode() {
        DiagnosticPackageMenuNode result;
        this.requests.incrementAndGet();
        // spin until the pause flag is cleared
        while (this.paused.get()) {
        }

        synchronized (this.treeLock) {
            if (this.menuRoot == null) {
                this.refreshPackageTree();
            } else {
                this.hits.incrementAndGet();
            }
            this.logHitRate();
            result = this.menuRoot;
        }
        return result;
    }

    /**
     * Serialises the values of carJsons as a JSON array in HashMap iteration order, which is
     * unspecified. The keys are dropped, and an empty map gives "[]".
     */
    public final String toJson() {
        String result = "[]";
        HashMap carJsons1 = this.carJsons;
        if (carJsons1.size() > 0) {
            JSONArray jsAry = new JSONArray();
            Iterator it = carJsons1.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                jsAry.put(entry.getValue());
            }
            result = jsAry.toString();
        }
        return result;
    }

    /**
     * Clears the cached tree and culture under treeLock, so the next getter records a miss and
     * refreshes. Does nothing while the service is not running.
     */
    public final synchronized void clearCache() {
        if (!this.running.get()) {
            return;
        }
        synchronized (this.treeLock) {
            this.menuRoot = null;
            this.cachedCulture = null;
        }
    }

    /**
     * Posts message 1989, carrying the culture, to the worker thread. Ignored when the service is
     * not running.
     */
    public final synchronized void requestLoad(String culture) {
        String hint = culture;
        if (!this.running.get()) {
            return;
        }
        LocalPackageHandler h = this.handler;
        Message msg = h.obtainMessage(1989);
        msg.obj = hint;
        h.sendMessage(msg);
    }

    /**
     * Posts message 1988, carrying the culture, to the worker thread. Unlike requestLoad it has no
     * running check, so handler must already exist.
     */
    public final synchronized void scheduleReload(String culture) {
        String hint = culture;
        LocalPackageHandler h = this.handler;
        Message msg = h.obtainMessage(1988);
        msg.obj = hint;
        h.sendMessage(msg);
    }

    /**
     * Scans the node's children. A child with package info is passed to loadCarJson when its id is
     * in TPMS_APP_IDS and is never descended into. A child without package info is searched
     * recursively. Null nodes and leaves add nothing.
     */
    public final void collectCarJson(DiagnosticPackageMenuNode node) {
        if (node == null) {
            return;
        }
        if (node.getChildren() == null || node.getChildren().size() == 0) {
            return;
        }
        for (DiagnosticPackageMenuNode child : node.getChildren()) {
            if (child.getPackageInfo() != null) {
                if (CollectionUtils.containsIgnoreCase(child.getPackageInfo().getApplicationId(), TPMS_APP_IDS)) {
                    this.loadCarJson(child.getPackageInfo());
                }
            } else {
                collectCarJson(child);
            }
        }
    }

    /**
     * Logs hits over requests as a percentage: 3 hits in 4 requests gives 0.75 and logs 75.0%. The
     * getters increment requests first, so when they call this the divisor is at least one.
     */
    public final void logHitRate() {
        float rate = this.hits.get() / (float) this.requests.get();
        String msg = "LocalPackageCache hit rate: " + (rate * 100.0f) + "%";
        Log.d("LocalPackageCache", msg);
    }

    /**
     * Reads installPath/versionName/country_car.json, where country is the code of loadedCulture
     * lower-cased with English rules. For install path /p, version 2.0 and country US, the file is
     * /p/2.0/us_car.json. A missing file, empty text or invalid JSON leaves carJsons unchanged.
     */
    public final void loadCarJson(DiagnosticPackageInfo packageInfo) {
        String country = DataUtils.getCountryCode(this.loadedCulture);
        String jsonPath = packageInfo.getInstallPath() + File.separator + packageInfo.getVersionName()
                + File.separator + country.toLowerCase(Locale.ENGLISH) + "_car.json";

        File jsonFile = new File(jsonPath);
        if (jsonFile.exists()) {
            // The charset follows the loaded culture, so each file is decoded in the encoding
            // chosen for that locale.
            String charset = DataUtils.getCharsetForLocale(this.loadedCulture);
            String json = FileUtils.readText(jsonFile, charset);
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject data = new JSONObject(json);
                    carJsons.put(packageInfo.getApplicationId(), data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks the package manager for a fresh tree under this cache's tag. A repeat call for a
     * culture that is already loading returns early. loading is cleared when the request is
     * refused, so a later call can retry.
     */
    public final synchronized void refreshPackageTree() {
        if (!this.running.get()) {
            return;
        }
        // the tree is loaded in the user's culture, the one the package service builds it for
        this.culture = this.appCore.settings.state.productInfo.getUserProfile().getCulture();
        if (TextUtils.equals(this.culture, this.loadedCulture) && this.loading.get()) {
            return;
        }

        this.loading.set(true);
        // Updated before the request, so it names the culture asked for even when the request
        // fails.
        this.loadedCulture = this.culture;
        if (!this.appCore.packageManager.getPackageTree("LocalPackageCache")) {
            this.loading.set(false);
        }
    }

    /**
     * Calls sendLocalPackageList on each listener under listenerLock. An exception from one
     * listener is printed, and the remaining listeners are still called.
     */
    public final void notifyListeners() {
        synchronized (this.listenerLock) {
            for (DiagnosticEventBridge listener : (ArrayList<DiagnosticEventBridge>) listeners) {
                try {
                    listener.sendLocalPackageList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only allocates the counters, locks, collections and flags. The worker thread and handler are
     * created later, in onStart.
     */
    public LocalPackageCache(int topActivity) {
        super(topActivity);
        requests = new AtomicInteger();
        hits = new AtomicInteger();
        dependencyResolver = new DependencyGraph();
        carJsons = new HashMap();
        treeLock = new Object();
        loading = new AtomicBoolean(false);
        paused = new AtomicBoolean(false);
        listeners = new ArrayList();
        listenerLock = new Object();
    }
}
