/*
 * Serves as patch registry, Bluetooth name filter, chart row binder and embedded UI lookup,
 * picking the role by what host holds. The shared instance wraps a map from stage to patch lists,
 * filled by addPatch and read by applyPatches. accept reads host as a name, bindViewHolder as a
 * CSVDataTraceActivity, the embedded UI methods as an AppCore. Each method casts host to its own
 * type, so it works only on an instance built with that type.
 */
package patch;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import com.peldatix.MainActivity;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.recyclerview.csv.CsvItemBean;
import com.draronex.appcore.widgetview.ChartLineView;

import channel.BluetoothDeviceFilter;
import app.datastream2.ItemBinder;
import app.datastream2.ItemViewHolder;
import app.files.FileUtils;
import R.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PatchManager implements ItemBinder, BluetoothDeviceFilter {

    public static PatchManager instance;

    public Object host;

    public PatchManager(Object host) {
        this.host = host;
    }

    public PatchManager() {
    }

    /**
     * Synchronized so racing first calls build one registry; within a stage, patches run in the
     * order addPatch received them.
     */
    public static synchronized PatchManager getInstance() {
        if (null == instance) {
            PatchManager manager = new PatchManager(new HashMap<PatchStage, List<Patch>>());
            manager.addPatch(new StorageConfigPatch());
            manager.addPatch(new SystemBarPatch());
            instance = manager;
        }
        return instance;
    }


    /**
     * The first patch of a stage creates its list and later ones append, so adding a patch twice
     * makes it run twice.
     */
    public void addPatch(Patch patch) {

        PatchStage patchStage = patch.getStage();
        Map<PatchStage, List<Patch>> patches = (Map<PatchStage, List<Patch>>) host;
        if (null == patches.get(patchStage)) {
            List<Patch> patchList = new ArrayList<>();
            patchList.add(patch);
            patches.put(patch.getStage(), patchList);
        } else {
            patches.get(patch.getStage()).add(patch);
        }
    }

    /**
     * Runs only the target stage's list; no map, no list or an empty list makes it a no-op.
     */
    public void applyPatches(PatchStage target, MainActivity mainActivity) {

        Map<PatchStage, List<Patch>> patches = (Map<PatchStage, List<Patch>>) host;
        if (null == patches || patches.size() == 0) {
            return;
        }

        List<Patch> patchList = patches.get(target);
        if (null == patchList || patchList.size() == 0) {
            return;
        }

        for (Patch p : patchList) {
            // Each patch is guarded on its own, so one that throws is logged and the rest still
            // run.
            try {
                p.apply(mainActivity);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("Patcher", "do patch(" + p.getClass().getSimpleName() + ") failed," + e.getMessage());
            }
        }
    }

    /**
     * Exact, case-insensitive name match: a device named "Scanner-01" passes a filter of
     * "scanner-01"; a nameless device or an empty filter is rejected.
     */
    @Override
    public boolean accept(BluetoothDevice bluetoothDevice) {
        if (TextUtils.isEmpty(bluetoothDevice.getName())) {
            return false;
        }

        String name = (String) host;
        if (TextUtils.isEmpty(name)) {
            return false;
        }

        // The match ignores case; both names are lowered with the English locale.
        return bluetoothDevice.getName().toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH));
    }

    /*------------------------------------数据监控----------------------------------------------*/

    @Override
    public int getLayoutId() {
        return 2131492922;
    }

    /**
     * The title gets a StringHelper-built separator and unit suffix only when the unit is
     * non-empty; the chart gets the bean as tag and csvItem.
     */
    @Override
    public void bindViewHolder(Object data, ItemViewHolder holder, int parentViewId) {

        CsvItemBean csvItemBean = (CsvItemBean) data;
        String title = csvItemBean.name + (!TextUtils.isEmpty(csvItemBean.unit) ? StringHelper.appendStringString(new StringBuilder(" \uff5c "), csvItemBean.unit, "") : "");
        holder.setTextById(2131296636, title);

        ChartLineView chartLineView = (ChartLineView) holder.findViewCached(2131296367);
        csvItemBean.viewId = parentViewId;
        chartLineView.setTag(csvItemBean);
        chartLineView.csvItem = csvItemBean;
        if (chartLineView.points == null) {
            chartLineView.points = new ArrayList<>();
        }

        // Cleared and refilled, so a recycled chart drops the previous row's points before drawing
        // this bean's xPoints.
        chartLineView.points.clear();
        chartLineView.points.addAll(csvItemBean.xPoints);
        chartLineView.invalidate();
        ((CSVDataTraceActivity) host).cache.put(chartLineView, csvItemBean);
        chartLineView.holder = this;
    }

    /*------------------------------------内置UI更新----------------------------------------------*/

    public String getEmbeddedVersion() {
        String embeddedUIFolder = findEmbeddedUiFolder();
        if (TextUtils.isEmpty(embeddedUIFolder))
            return "";
        // The version is the second underscore-separated piece minus a leading v: "embededui_v2.3"
        // gives "2.3"; no underscore gives "".
        String[] split = embeddedUIFolder.split("_");
        if (split == null || split.length < 2)
            return "";
        String szTmpVer = split[1];
        if (szTmpVer.toLowerCase(Locale.ENGLISH).startsWith("v"))
            szTmpVer = szTmpVer.substring(1);
        return szTmpVer;
    }

    /**
     * When several asset-root entries start with the prefix, the last one listed wins; none, or an
     * IOException, yields "".
     */
    public String findEmbeddedUiFolder() {
        String folder = "";
        try {
            String[] fileArray = ((AppCore)host).context.getAssets().list("");
            if (fileArray == null || fileArray.length == 0) {
                return "";
            }
            for (String file : fileArray) {
                if (file.startsWith("embededui")) {
                    folder = file;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return folder;
    }

    /**
     * Synchronized so extractions on this instance never overlap; any exception from FileUtils
     * yields "".
     */
    public synchronized String resolveEmbeddedUiKey() {
        String extractKey = "";
        try {
            extractKey = FileUtils.extractAsset(((AppCore)host).context, findEmbeddedUiFolder(), (String) ((AppCore)host).config.key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extractKey;
    }
}
