/*
 * Shows trace data read from a CSV as items in two vertical RecyclerViews that share one
 * LinkedList of CsvItemBean, where each data row becomes an item with a name, a unit and a series
 * of timestamped points. onCreate reads the file path and preview flag from the launching intent,
 * which launchPreview builds. With a path, it clears the list and posts message 6536 to uiHandler;
 * without one, it shows "0" and hides the first list. The two static parsers refill the shared
 * list from a list of text lines, one for each row layout. StatusReceiver pushes battery updates
 * into onBatteryStatusChanged, onResume replays the last one, and onDestroy unregisters the
 * receiver and drops pending messages.
 */
package com.draronex.appcore.recyclerview.csv;

import app.battery.StatusListener;
import app.battery.StatusReceiver;
import app.chart.SpacingItemDecoration;
import app.chart.config.DataPoint;
import app.csvview.ClearAndFinishListener;
import app.csvview.ConfirmExitListener;
import app.csvview.PanelToggleListener;
import app.datastream2.ListAdapter;
import app.dialog.ConfirmDialog;
import app.dialog.LocaleActivity;
import app.handler.MessageHandler;
import app.hotspot.BackgroundTask;

import patch.PatchManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldatix.MultiRoleAdapter;
import com.draronex.appcore.R;
import com.draronex.appcore.battery.BatteryStatus;
import com.draronex.appcore.widgetview.ChartLineView;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.widget.BatteryView;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DeviceCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CSVDataTraceActivity extends LocaleActivity implements StatusListener {
    /**
     * Both adapters are built on this one list, so any change to it must be followed by
     * notifyDataSetChanged on firstAdapter and secondAdapter to keep the two views in step.
     */
    public final LinkedList<CsvItemBean> items = new LinkedList<>();
    public TextView batteryText;
    public String csvFilePath;
    public SimpleDateFormat dateFormat;
    public int pendingCount = 0;
    public int loadedCount = 0;
    /**
     * Bound to the main looper, so its messages run on the UI thread. onDestroy removes message
     * 6536 and then sets this field to null.
     */
    public MessageHandler uiHandler = new MessageHandler(this, Looper.getMainLooper(), 2);
    public static final int DEFAULT_MODE = 0;
    public RecyclerView firstRecycler;
    public RecyclerView secondRecycler;
    public ListAdapter firstAdapter;
    public ListAdapter secondAdapter;
    public RelativeLayout toolbarLayout;
    public LinearLayout emptyLayout;
    public TextView titleText;
    public ImageView backButton;
    /** The chart of each CSV column and its item; PatchManager fills it as it binds the charts. */
    public final HashMap<ChartLineView, CsvItemBean> cache = new HashMap<>();
    public boolean autoRefresh = true;
    public BatteryView batteryView;
    public StatusReceiver batteryReceiver;
    /**
     * Read from the "previewEnter" intent extra. When true, back press asks for confirmation
     * instead of finishing at once.
     */
    public boolean previewEnter;

    public TextView valueText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate with 0 and 0, which turns off the enter transition
        // animation for this activity.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csv_trace);
        TextView header = findViewById(R.id.header_txt);
        header.setText(R.string.trace);
        titleText = findViewById(R.id.title);
        valueText = findViewById(R.id.value);
        toolbarLayout = findViewById(R.id.toolbar_layout);
        emptyLayout = findViewById(R.id.no_data_layout);
        backButton = findViewById(R.id.back_btn);
        secondRecycler = findViewById(R.id.curve_view);
        firstRecycler = findViewById(R.id.recycler_view);
        batteryView = findViewById(R.id.batteryView);
        batteryText = findViewById(R.id.percentageTxt);
        // 初始化第一个 RecyclerView
        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        firstRecycler.setLayoutManager(manager);

        firstAdapter = new ListAdapter(items);
        firstRecycler.setAdapter(firstAdapter);

        // 初始化第二个 RecyclerView
        LinearLayoutManager autoManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        secondRecycler.setLayoutManager(autoManager);
        // 两个 Adapter 共用同一份数据
        secondAdapter = new ListAdapter(items);
        SpacingItemDecoration itemDecoration = new SpacingItemDecoration(this, 13);
        secondRecycler.addItemDecoration(itemDecoration);
        secondRecycler.setAdapter(secondAdapter);
        // 初始化日期格式化工具
        dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // 接收 CSV 文件路径参数
        csvFilePath = getIntent().getStringExtra("csvFilePath");
        previewEnter = getIntent().getBooleanExtra("previewEnter", false);


        // TextUtils.isEmpty covers both a missing extra (null) and "". In that case no message is
        // posted, so the list stays empty.
        if (TextUtils.isEmpty(csvFilePath)) {
            valueText.setText("0");
            items.clear();
            firstRecycler.setVisibility(View.GONE);
        } else {
            items.clear();
            secondAdapter.notifyDataSetChanged();
            firstAdapter.notifyDataSetChanged();
            // The same message id is removed in onDestroy, so a load that is still pending when
            // the activity dies is dropped.
            uiHandler.sendEmptyMessage(6536);
        }

        findViewById(R.id.trace_close_tv).setOnClickListener(new ConfirmExitListener(this));
        backButton.setOnClickListener(new PanelToggleListener(this));
        // The binders are set after the adapters are attached. They are still in place before any
        // item exists, because the list was just cleared.
        firstAdapter.binder = new PatchManager(this);
        secondAdapter.binder = new MultiRoleAdapter(this, 3);

        // The receiver is given this activity both as its context and as the StatusListener whose
        // onBatteryStatusChanged it calls.
        batteryReceiver = new StatusReceiver(this, this);
        batteryReceiver.register();
    }



    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (batteryReceiver != null) {
            // The receiver is unregistered through the context it stored. If that context is null,
            // unregistering is skipped.
            Context context = batteryReceiver.context;
            if (context != null) {
                context.unregisterReceiver(batteryReceiver);
            }
        }

        // 清空数据
        if (items != null) {
            items.clear();
        }
        // 清除 Handler 消息
        if (uiHandler != null) {
            uiHandler.removeMessages(6536);
            uiHandler = null;
        }
    }

    @Override
    public final void onBackPressed() {
        // In preview mode, a ConfirmDialog with a ClearAndFinishListener is shown. Otherwise the
        // activity finishes directly.
        if(previewEnter){
            ConfirmDialog confirmDialog =  new ConfirmDialog(this);
            confirmDialog.confirmListener = new ClearAndFinishListener(this);
            confirmDialog.show();
        }else {
            finish();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (batteryReceiver != null) {
            // Replays the receiver's last known status so the icon is current after returning to
            // the activity. A null status is ignored by the callee.
            onBatteryStatusChanged(batteryReceiver.batteryStatus);
        }
    }

    @Override
    public final void onBatteryStatusChanged(BatteryStatus status) {
        if (status == null) return;
        // The level view is shown only when status equals 1. Any other value hides it.
        findViewById(R.id.level).setVisibility(status.status == 1 ? View.VISIBLE : View.GONE);
        int measure = status.measure;
        // A negative measure leaves both the icon and the text unchanged. BatteryView clamps its
        // drawing to 1..100, so a measure of 0 shows "0%" but still draws a sliver at level 1.
        if (measure >= 0) {
            batteryView.setBattery(measure);
            batteryText.setText(status.measure + "%");
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive sticky flags and FLAG_FULLSCREEN are reapplied on every focus change, but
        // only when DeviceCompat.isF500Model() is true.
        if (DeviceCompat.isF500Model()) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // 首行为时间戳，其余每行为 名称,单位,数值...
    public static void parseHeaderTimedRows(CSVDataTraceActivity activity, List list) {
        // With one line or none there are no data rows, so the list is hidden. In this case items
        // is not cleared.
        if (list.size() <= 1) {
            activity.firstRecycler.setVisibility(View.GONE);
        } else {
            activity.firstRecycler.setVisibility(View.VISIBLE);
            // Each header cell supplies the timestamp for the same column index in every row.
            // Header cells 0 and 1 line up with name and unit and are never read.
            List<String> header = Arrays.asList(((String) list.get(0)).split(","));
            for (int row = 1; row < list.size(); row++) {
                List<String> columns = Arrays.asList(((String) list.get(row)).split(","));
                CsvItemBean bean = new CsvItemBean();
                bean.name = columns.get(0);
                bean.unit = columns.get(1);
                ArrayList<DataPoint> points = new ArrayList<>();
                for (int col = 2; col < columns.size(); col++) {
                    DataPoint point = new DataPoint();
                    // Example: header "a,b,100,200" with row "rpm,r/min,5,x" gives points (5.0,
                    // 100) and (0.0, 200). A value that fails to parse becomes 0 but keeps its
                    // column's timestamp.
                    try {
                        point.value = Float.parseFloat(columns.get(col));
                        point.timestamp = Long.parseLong(header.get(col));
                    } catch (Exception e) {
                        point.value = 0.0F;
                        point.timestamp = Long.parseLong(header.get(col));
                    }
                    points.add(point);
                }
                bean.xPoints = points;
                activity.items.add(bean);
                activity.firstRecycler.setVisibility(View.VISIBLE);
            }
            // Emptying the input list means it is consumed and cannot be parsed twice.
            list.clear();
            // The adapters are not notified in this method, unlike parseInlineTimedRows. The
            // BackgroundTask is run on the UI thread.
            activity.runOnUiThread(new BackgroundTask(activity, 3));
        }
    }

    // 每行为 名称,单位,数值#时间戳...
    public static void parseInlineTimedRows(CSVDataTraceActivity activity, LinkedList list) {
        LinkedList<CsvItemBean> items = activity.items;
        // The list is cleared and both views are notified before parsing. Because of this, old
        // rows disappear even when the input holds only its first line, which is always skipped.
        items.clear();
        activity.secondAdapter.notifyDataSetChanged();
        activity.firstAdapter.notifyDataSetChanged();
        if (list.size() > 1) {
            for (int row = 1; row < list.size(); row++) {
                CsvItemBean bean = new CsvItemBean();
                List<String> columns = Arrays.asList(((String) list.get(row)).split(","));
                bean.name = columns.get(0);
                bean.unit = columns.get(1);
                // Every cell after name and unit is read. For example, "rpm,r/min,5#100,6#200,7#300"
                // yields 5#100, 6#200 and 7#300. A row with exactly two cells yields no points.
                List<String> cells = columns.subList(2, columns.size());
                ArrayList<DataPoint> points = new ArrayList<>();
                for (String cell : cells) {
                    DataPoint point = new DataPoint();
                    if (cell.contains("#")) {
                        // Example: "5#100" gives value 5.0 and timestamp 100. Only parts[0] and
                        // parts[1] are read, so "5#100#9" gives the same point. A bad value such
                        // as "x#100" becomes 0.0 with timestamp 100.
                        String[] parts = cell.split("#");
                        try {
                            point.timestamp = Long.parseLong(parts[1]);
                            point.value = Float.parseFloat(parts[0]);
                        } catch (Exception e) {
                            point.value = 0.0F;
                            point.timestamp = Long.parseLong(parts[1]);
                        }
                        points.add(point);
                        continue;
                    }
                    // 格式不符时清空并退出
                    activity.valueText.setText("0");
                    items.clear();
                    activity.firstRecycler.setVisibility(View.GONE);
                    activity.firstAdapter.notifyDataSetChanged();
                    activity.secondAdapter.notifyDataSetChanged();
                    return;
                }
                bean.xPoints = points;
                items.add(bean);
                activity.firstRecycler.setVisibility(View.VISIBLE);
            }
            // Reached only when every cell of every row held '#'.
            list.clear();
            activity.firstAdapter.notifyDataSetChanged();
            activity.secondAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing for an empty path. The application context has no task of its own, so NEW_TASK
     * is required. CLEAR_TOP finishes an existing instance and starts a fresh one with the new
     * path instead of stacking another.
     */
    public static final void launchPreview(String csvFilePath, boolean previewEnter) {
        if (TextUtils.isEmpty(csvFilePath)) return;
        // DataStreamActivity.currentSerial is set to the path only in preview mode.
        if (previewEnter) DataStreamActivity.currentSerial = csvFilePath;
        Context ctx = AppContextProvider.getContext();
        Intent intent = new Intent(ctx, CSVDataTraceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("csvFilePath", csvFilePath); // CSV 文件路径
        intent.putExtra("previewEnter", previewEnter);
        AppContextProvider.getContext().startActivity(intent);
    }

}
