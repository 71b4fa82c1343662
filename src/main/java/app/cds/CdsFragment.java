/*
 * Shows a live stream of CDS items as a two-column value grid and as scrolling line charts, and
 * starts recording of that stream. handleMessage is the entry point: a message arriving while the
 * list is empty, or flagged showMode, replaces the list and rebuilds the pgId index through
 * buildIndex and the chart series through rebuildSeries, while later messages only copy value and
 * unit into known rows. Every message then goes through updateSeriesValues, which appends samples
 * and starts chart scrolling. items, the inherited indexByPgId map and seriesList are cleared
 * together by onRefresh, the select button and a full reload. initViews must run before
 * setupListeners, which attaches the adapter to the recycler view that initViews looks up.
 */
package app.cds;

import com.draronex.appcore.R;
import app.chart.SpacingItemDecoration;
import app.chart.config.ChartData;
import app.chart.config.DataStreamFragment;
import app.chart.config.ShowMode;
import app.datastream2.ItemBinder;
import app.datastream2.ItemViewHolder;
import app.datastream2.ListAdapter;
import app.diagnosis.storage.CsvRecordPaths;
import app.dialog.CallbackAdapter;
import app.dialog.ElapsedTimer;
import app.dialog.InfoDialog;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.diagnostic.framework.AppContextProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class CdsFragment extends DataStreamFragment implements View.OnClickListener, ItemBinder {
    /**
     * Shown when the record button is pressed again after recording has started; created in
     * setupListeners.
     */
    public InfoDialog dialogHolder;
    public RecyclerView recyclerView;
    public CombineLineView combineView;
    /**
     * While true, handleMessage ignores incremental value updates, and the chart is paused if it
     * is visible.
     */
    public boolean selectMode = false;
    public Button startButton;
    public Button stopButton;
    public TextView statusText;
    public TextView counterText;
    public ElapsedTimer timer;
    public TextView timerText;
    public ImageView expandButton;
    public LinearLayout detailPanel;
    public TextView itemCountText;
    public TextView itemTotalText;
    public TextView zoomXText;
    public TextView zoomYText;
    public LinearLayout startPanel;
    public LinearLayout controlPanel;
    public Button selectButton;
    public Button toggleButton;

    /**
     * Number of messages received since recording started, shown in counterText.
     */
    public int counter = 0;
    /**
     * Set by the first record press and not cleared anywhere in this class, so later record
     * presses open dialogHolder instead.
     */
    public boolean started;
    /**
     * One ChartData per indexed series, built by rebuildSeries and fetched by the index stored in
     * indexByPgId.
     */
    public final ArrayList<ChartData> seriesList = new ArrayList<>();
    /**
     * Set by onDataUpdated and consumed the next time the fragment becomes visible, when
     * seriesList is pushed into the chart.
     */
    public boolean pendingRefresh = false;
    /**
     * Rows shown by the grid; the list is mutated in place and each change is followed by a notify
     * call on listAdapter.
     */
    public final ArrayList<CDSMessage.CDSItem> items;
    public final ListAdapter listAdapter;

    @Override
    public final int getLayoutId() {
        return R.layout.view_stream_cds_item;
    }

    @Override
    public final int getLayoutId2() {
        return R.layout.ui_cds;
    }

    /**
     * items is created before listAdapter because the adapter is given this list, with this
     * fragment as its binder.
     */
    public CdsFragment() {
        Pattern.compile("[0-9]*\\.?[0-9]+");
        items = new ArrayList<>();
        listAdapter = new ListAdapter(items, this);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Every click first reveals the control panel; the record branch hides it again.
        controlPanel.setVisibility(View.VISIBLE);
        // Select button: drops all rows, the index and the series, then asks the hosting activity,
        // if any, to show the selection page.
        if (v.getId() == R.id.btncdslisttometext) {
            selectMode = true;
            items.clear();
            indexByPgId.clear();
            seriesList.clear();
            listAdapter.notifyDataSetChanged();
            if (activity != null) {
                activity.switchPage(ShowMode.SHOW_SELECT, null, null);
            }
        } else if (v.getId() == R.id.btncdslist) {
            // Toggles between chart and list; a visible chart is paused in list mode and resumed
            // otherwise, and a hidden chart has its scrolling stopped.
            selectMode = !selectMode;
            ((Button) findViewById(R.id.btncdslist)).setText(selectMode ? R.string.str_map : R.string.str_list);
            if (combineView.getVisibility() != View.VISIBLE) {
                combineView.stopScroll();
            } else {
                combineView.paused = selectMode;
            }
        } else if (v.getId() == R.id.flexpand) {
            if (detailPanel.getVisibility() == View.VISIBLE) {
                detailPanel.setVisibility(View.GONE);
            } else {
                detailPanel.setVisibility(View.VISIBLE);
            }
            expandButton
                    .setBackgroundResource(detailPanel.getVisibility() == View.VISIBLE ? R.mipmap.bg_up_arrow
                            : R.mipmap.bg_down_arrow);
        } else if (v.getId() == R.id.rbzoomx) {
            combineView.cycleZoom();
            combineView.invalidate();
            zoomXText.setText("X" + combineView.getZoomXNumber());
        } else if (v.getId() == R.id.rbzoomy) {
            // Y zoom steps through 1, 2 and 3 and then wraps, e.g. index 3 becomes 4 and is reset
            // to 1.
            combineView.zoomIndex++;
            if (combineView.zoomIndex > 3) {
                combineView.zoomIndex = 1;
            }
            combineView.setZoomY(combineView.zoomIndex);
            combineView.invalidate();
            zoomYText.setText("X" + combineView.getZoomY());
        } else if (v.getId() == R.id.brnzoom) {
            // Reset applies the same defaults as onRefresh, Y zoom 1 and X zoom 10, and labels
            // both axes X1.
            combineView.zoomFactor = 1;
            combineView.zoomIndex = 1;
            combineView.setZoomY(1);
            combineView.setZoomX(10);
            zoomXText.setText("X1");
            zoomYText.setText("X1");
        } else if (v.getId() == R.id.btncollect) {
            // Record: shows the start panel and hides the other controls.
            startPanel.setVisibility(View.VISIBLE);
            controlPanel.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
            toggleButton.setVisibility(View.GONE);
            // The first press needs an attached activity; it starts the elapsed timer thread,
            // shows the CSV record directory, tells the manager to start recording and makes the
            // button blink. Later presses only show the dialog.
            if (!started) {
                if (getActivity() != null) {
                    started = true;
                    timer = new ElapsedTimer(timerText);
                    timer.thread.start();
                    String dir = CsvRecordPaths.csvRecordsDir(AppContextProvider.getContext());
                    statusText.setText(dir);
                    getResources().getString(R.string.record_dialog_title);
                    DataStreamActivity main = (DataStreamActivity) getActivity();
                    main.appCore.manager.startRecord();
                    startBlink(v);
                }
            } else {
                InfoDialog holder = dialogHolder;
                Dialog dialog = holder.dialog;
                dialog.show();
                dialog.getWindow().setContentView(holder.view);
            }
            controlPanel.setVisibility(View.GONE);
        } else if (v.getId() == R.id.btncollectstop) {
            // The stop button delegates to the inherited toggleStream.
            toggleStream(v);
        }
    }

    @Override
    public final void initViews() {
        selectMode = false;
        recyclerView = ((RecyclerView) findViewById(R.id.recyclerView));
        // The shading in bindViewHolder assumes this two-column grid.
        GridLayoutManager manager = new GridLayoutManager(AppContextProvider.getContext(), 2);
        recyclerView.addItemDecoration(
                new SpacingItemDecoration(AppContextProvider.getContext(), 0));
        recyclerView.setLayoutManager(manager);
        // Without change animations, each notifyItemChanged from a value update redraws the row in
        // place instead of cross-fading it.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        combineView = (CombineLineView) findViewById(R.id.combineView);
        detailPanel = (LinearLayout) findViewById(R.id.con);
        itemCountText = (TextView) findViewById(R.id.tv_datastream_cds_count);
        itemTotalText = (TextView) findViewById(R.id.tv_datastream_cds_total);
        expandButton = (ImageView) findViewById(R.id.flexpand);
        expandButton.setBackgroundResource(R.mipmap.bg_up_arrow);
        zoomYText = (TextView) findViewById(R.id.tv_zoom_y);
        zoomXText = (TextView) findViewById(R.id.tv_zoom_x);
        startButton = (Button) findViewById(R.id.btncollect);
        stopButton = (Button) findViewById(R.id.btncollectstop);
        startPanel = (LinearLayout) findViewById(R.id.start_panel);
        controlPanel = (LinearLayout) findViewById(R.id.ll_bottom_parent);
        selectButton = (Button) findViewById(R.id.btncdslisttometext);
        toggleButton = (Button) findViewById(R.id.btncdslist);
        statusText = (TextView) findViewById(R.id.tv_file_path);
        counterText = (TextView) findViewById(R.id.counttet);
        timerText = (TextView) findViewById(R.id.timetext);
        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        toggleButton.setOnClickListener(this);
        findViewById(R.id.rbzoomx).setOnClickListener(this);
        findViewById(R.id.rbzoomy).setOnClickListener(this);
        findViewById(R.id.brnzoom).setOnClickListener(this);
        expandButton.setOnClickListener(this);
    }

    @Override
    public final void onRefresh() {
        selectMode = false;
        items.clear();
        indexByPgId.clear();
        seriesList.clear();
        // onRefresh can run before initViews has found the chart, hence the null check.
        if (combineView != null) {
            combineView.zoomFactor = 1;
            combineView.zoomIndex = 1;
            combineView.setZoomY(1);
            combineView.setZoomX(10);
            zoomXText.setText("X" + combineView.getZoomXNumber());
            zoomYText.setText("X" + combineView.getZoomY());
        }
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void setupListeners() {
        // Depends on initViews having already set recyclerView.
        dialogHolder = new InfoDialog(getActivity());
        dialogHolder.callback = new CallbackAdapter(this);
        recyclerView.setAdapter(listAdapter);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (combineView != null) {
            // Exceptions from stopping the chart are ignored so that destruction does not fail on
            // a chart error.
            try {
                combineView.stopScroll();
            } catch (Exception exception) {
                // 忽略异常
            }
        }
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // While the stream activity reports a connection the stop button blinks; otherwise any
        // animation on it is cleared.
        if (streamActivity != null && streamActivity.connected) {
            startBlink(findViewById(R.id.btncollectstop));
        } else {
            View stopBtn = findViewById(R.id.btncollectstop);
            if (stopBtn != null) {
                stopBtn.clearAnimation();
            }
        }

        // Deferred refresh: when the fragment becomes visible after onDataUpdated, it leaves
        // select mode, gives seriesList to the chart, resumes it and resets the toggle label to
        // its non-select text.
        if (!hidden && pendingRefresh) {
            selectMode = false;
            pendingRefresh = false;
            combineView.setmListXLine(seriesList);
            if (combineView.getVisibility() != View.VISIBLE) {
                combineView.stopScroll();
            } else {
                combineView.paused = false;
            }
            ((Button) findViewById(R.id.btncdslist)).setText(selectMode ? R.string.str_map : R.string.str_list);
        }
    }

    @Override
    public final void onDataUpdated() {
        pendingRefresh = true;
    }

    @Override
    public final void onPageChanged() {
        // Chart scrolling is stopped before onRefresh clears the data behind it.
        selectMode = false;
        combineView.stopScroll();
        onRefresh();
    }

    @Override
    public final void bindViewHolder(Object data, ItemViewHolder holder, int previousIndex) {
        CDSMessage.CDSItem item = (CDSMessage.CDSItem) data;
        holder.setTextById(R.id.tvitemname, item.name);
        holder.setTextById(R.id.tvitemValue, item.value);
        holder.setTextById(R.id.tvitemUnit, item.unit);
        final View view = holder.findViewCached(R.id.llitem_parent);
        // In the two-column grid, positions 2, 3 and 6, 7 form the second and fourth rows, so
        // every other row in each block of eight is shaded; the color square uses position modulo
        // 8, e.g. position 9 gets lineColors[1].
        view.setBackgroundResource((previousIndex == 2 || previousIndex == 3 || previousIndex == 6 ||
                previousIndex == 7) ? R.color.item_line_bg : R.color.item_line_white);
        final ImageView imageView = (ImageView) holder.findViewCached(R.id.iv_item_color);
        imageView.setBackgroundColor(CombineLineView.lineColors[previousIndex % 8]);
    }

    @Override
    public final synchronized void handleMessage(CDSMessage message) {
        if (items == null) {
            return;
        }
        // The counter advances only while recording.
        if (started) {
            counter += 1;
            counterText.setText("" + counter);
        }
        // Incremental path: rows already exist and the message is not a showMode reload.
        if (items.size() != 0 && !message.showMode) {
            if (selectMode) return;
            if (message.items != null) {
                final int size = message.items.length;
                for (int i = 0; i < size; i++) {
                    // Incoming items whose pgId is not in the index are skipped.
                    if (!indexByPgId.containsKey(message.items[i].pgId)) {
                        continue;
                    }
                    int position = (Integer) indexByPgId.get(message.items[i].pgId);
                    items.get(position).value = message.items[i].value;
                    items.get(position).unit = message.items[i].unit;
                    // A single-item message refreshes just its row, while a multi-item message
                    // refreshes the window from winLeftIndex to winRightIndex inclusive, e.g. 2
                    // and 5 refresh 4 rows starting at position 2.
                    if (size == 1) {
                        listAdapter.notifyItemChanged(position);
                    }
                }
                if (size > 1) {
                    listAdapter.notifyItemRangeChanged(message.winLeftIndex,
                            message.winRightIndex - message.winLeftIndex + 1);
                }
                // Drops the applied payload from the message.
                message.items = null;
            }
        } else {
            // Full reload: clears all shared state, copies in the message's items and requests
            // values for the first rows, at most 8 (e.g. 5 items request 0 to 5, 20 items request
            // 0 to 8), then rebuilds the index and the series.
            items.clear();
            indexByPgId.clear();
            seriesList.clear();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
            Collections.addAll(items, message.items);

            if (listAdapter != null) {
                if (items.size() < 8) {
                    sendRange(0, items.size());
                } else {
                    sendRange(0, 8);
                }
            }
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }


            buildIndex(items);
            rebuildSeries();
            selectMode = false;
        }
        if (itemCountText != null) {
            // Both labels show the adapter's item count, the first followed by a slash.
            itemCountText.setText(listAdapter.getItemCount() + "/");
            itemTotalText.setText("" + listAdapter.getItemCount());
        }
        // Runs on both paths, so every message that gets this far samples each series once.
        updateSeriesValues();
    }

    public final void rebuildSeries() {
        // Creates one ChartData per index entry and assigns colors from CombineLineView.lineColors
        // in order; when the palette runs out, continue outer resets colorIndex to 0 while the
        // same iterator carries on, so with 8 colors the ninth series gets color 0.
        if (seriesList != null || seriesList.size() == 0) {
           Iterator<Map.Entry<Long, Integer>> iterator = indexByPgId.entrySet().iterator();
            outer:
            while (true) {
                // 颜色用完后从第一个颜色重新开始
                int colorIndex = 0;
                while (iterator.hasNext()) {
                    Map.Entry<Long, Integer> current = iterator.next();
                    int index = current.getValue();
                     Long key = current.getKey();
                    ChartData chartData = new ChartData();
                    chartData.seriesIndex = index;
                    chartData.lineColor = CombineLineView.lineColors[colorIndex++];
                    seriesList.add(chartData);
                    if (colorIndex >= CombineLineView.lineColors.length) {
                        continue outer;
                    }
                }
                break;
            }
            return;
        }
    }

    /**
     * Appends the current value of every indexed row to its series. A value that does not parse as
     * a float is recorded as 0, e.g. "---" becomes 0. Scrolling starts only once some series holds
     * more than one point.
     */
    public final void updateSeriesValues() {
        boolean dataAvailable = false;
        if (combineView != null) {
            combineView.getZoomX();
            combineView.getXcount();
        }
        for (int i = 0; i < items.size(); i++) {
            if (indexByPgId.containsKey(items.get(i).pgId)) {
                int index = (Integer) indexByPgId.get(items.get(i).pgId);
                ChartData chartData = seriesList.get(index);
                float value = 0;
                String valueStr = items.get(i).value;
                try {
                    value = Float.parseFloat(valueStr);
                } catch (Exception e) {
                }
                chartData.addSample(value);
                if (chartData.points.size() > 1) {

                    dataAvailable = true;
                }
            }
        }
        if (combineView != null && dataAvailable) {
            combineView.startScroll();
        }
    }


}
