/*
 * Shows a live list of data-stream items in a RecyclerView and can record the incoming frames to a
 * CSV file. handleMessage rebuilds the list on the first frame or on a showMode message; otherwise
 * it patches value and unit in place, finding rows through indexByPgId. The record button starts
 * recording through the activity's manager. Stopping goes through the save dialog to
 * onFileSelected, which opens a name dialog whose callbacks rename the file in exportCsv.
 * setupListeners uses the adapter and the layout button, so it needs setupRecyclerView and
 * initViews to have run first.
 */
package app.cds;

import com.draronex.appcore.R;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.chart.SpacingItemDecoration;
import app.chart.config.DataStreamFragment;
import app.chart.config.ShowMode;
import app.comm.CallbackAdapter;
import app.datastream2.DataStreamAdapter;
import app.dialog.ActionListener;
import app.dialog.ElapsedTimer;
import app.dialog.InfoDialog;
import app.dialog.MessageDialog;
import app.dialog.NameDialog;
import app.dialog.OnNameActionListener;
import app.diagnosis.storage.CsvRecordPaths;
import com.draronex.appcore.diagnosis.UserInput;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.diagnostic.framework.AppContextProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DataStreamListFragment extends DataStreamFragment
        implements View.OnClickListener, ActionListener, OnNameActionListener {
    /**
     * Acts as the freeze flag: while true the adapter is frozen, handleMessage skips in-place
     * updates and the freeze button offers to resume.
     */
    public boolean expanded = false;
    public View progressView;
    public File csvFile;
    /**
     * Shows elapsed recording time in unitText; a new timer is created on each start.
     */
    public ElapsedTimer recordTimer = null;
    public TextView valueText;
    public TextView unitText;
    /**
     * Counts frames received during the current recording and is reset when recording stops.
     */
    public int updateCount;
    /**
     * The last message that rebuilt the list; the graph button sends a copy of it.
     */
    public CDSMessage lastMessage = null;
    public String csvDirectory;
    /**
     * Set once the RecyclerView cache has been sized to the item count; onPageChanged clears it so
     * the size is applied again.
     */
    public boolean cacheSized = false;
    /**
     * True from the record click until onFileSelected; while true it is also mirrored into
     * activity.hasBattery.
     */
    public boolean recording;
    public InfoDialog saveDialogHelper;
    public View refreshTipView;
    public View refreshIconView;
    public MessageDialog fileNameDialog;
    /**
     * Set by refresh, so the next showMode message hands off to the default page instead of
     * filling the list.
     */
    public boolean waitingForDefault;
    public TextView refreshCountText;
    public View gridHintView;
    public View listView;
    public RecyclerView recyclerView;
    public TextView totalText;
    public TextView countText;
    /**
     * Rows shown by the adapter. These CDSItem objects are patched in place by handleMessage.
     */
    public ArrayList items;
    public DataStreamAdapter adapter;
    public Button layoutToggleButton;

    // Renames the recorded CSV file with a timestamp suffix and optionally opens it
    public static void exportCsv(DataStreamListFragment fragment, String name, boolean openAfter) {
        File file;
        // A millisecond timestamp keeps names unique: "trip.csv" becomes "trip_<millis>.csv", and
        // "trip" gives the same result with the extension added.
        if (name.endsWith(".csv")) {
            file = new File(fragment.csvDirectory, name.replace(".csv", "_" + System.currentTimeMillis() + ".csv"));
        } else {
            file = new File(fragment.csvDirectory, name + "_" + System.currentTimeMillis() + ".csv");
        }
        // The preview opens only when the rename succeeded, openAfter is set and an activity is
        // attached. Every other case, a failed rename included, shows the save-result toast.
        if (fragment.csvFile.renameTo(file) && openAfter && fragment.activity != null) {
            String absolutePath = file.getAbsolutePath();
            if (!TextUtils.isEmpty(absolutePath)) {
                CSVDataTraceActivity.launchPreview(absolutePath, true);
            }
        } else {
            Toast.makeText(fragment.getContext(), fragment.getResources().getString(R.string.save_csv_result), Toast.LENGTH_SHORT).show();
        }
    }

    /** Save in the name dialog: the recording keeps the typed name. */
    @Override
    public final void onConfirm(String name) {
        exportCsv(this, name, false);
    }

    /** Save-and-open in the name dialog: the recording is renamed and opened in the trace screen. */
    @Override
    public final void onRename(String name) {
        exportCsv(this, name, true);
    }

    @Override
    public final int getLayoutId2() {
        return R.layout.activity_ds_list;
    }

    @Override
    public final void setupRecyclerView() {
        // The save dialog reports the user's choice back through this fragment's listener methods.
        saveDialogHelper = new InfoDialog(getActivity());
        saveDialogHelper.callback = this;

        fileNameDialog = new MessageDialog();
        fileNameDialog.setMessage(getString(R.string.save_after_last_frame));
        fileNameDialog.titleText = getString(R.string.save_after_last_frame_title);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.addItemDecoration(new SpacingItemDecoration(getContext(), 0));
        // The adapter is built only once; later calls reuse it and only clear its charts. If no
        // activity is set yet, it is taken from getActivity() or, failing that, from context.
        if (adapter == null) {
            if (items == null) items = new ArrayList<>();
            if (activity == null) {
                if (getActivity() != null) {
                    activity = (DataStreamActivity) getActivity();
                } else {
                    activity = (DataStreamActivity) context;
                }
            }
            adapter = new DataStreamAdapter(activity, items);
            // A new adapter starts from the current rows, so any old pgId index is dropped.
            indexByPgId.clear();
        }
        adapter.clearCharts();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void initViews() {
        gridHintView = findViewById(R.id.grid_hint);
        layoutToggleButton = (Button) findViewById(R.id.btn_switch_view);
        progressView = findViewById(R.id.history_list_ll);
        countText = (TextView) findViewById(R.id.text_item_count);
        totalText = (TextView) findViewById(R.id.text_item_total);
        recyclerView = (RecyclerView) findViewById(R.id.item_recycler_view);
        valueText = (TextView) findViewById(R.id.text_record_value);
        refreshCountText = (TextView) findViewById(R.id.text_refresh_count);
        unitText = (TextView) findViewById(R.id.text_record_unit);
        listView = findViewById(R.id.ll_tools);
        refreshTipView = findViewById(R.id.tv_refresh);
        refreshIconView = findViewById(R.id.image_refresh);
        // Controls start enabled; onRefresh disables them until the page is shown again.
        setButtonsEnabled(true);
    }

    @Override
    public final void onRefresh() {
        // While recording, refresh only asks to save after the last frame. Otherwise the list
        // returns to the single-column, unfrozen state with its charts cleared.
        if (recording) {
            fileNameDialog.show(getActivity());
        } else {
            waitingForDefault = true;
            adapter.graphMode = false;
            layoutToggleButton.setText(R.string.split_view);
            LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(lm);
            expanded = false;
            if (adapter != null) {
                adapter.setFrozen(false);
                adapter.clearCharts();
            }
            setButtonsEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_refresh_datastream) {
            DataStreamActivity act = (DataStreamActivity) getActivity();
            // With this list as the current page and the activity connected or recording
            // (hasBattery is set while recording), refresh asks to exit instead.
            if (act.currentPage instanceof DataStreamListFragment && (act.connected || act.hasBattery)) {
                ((DataStreamActivity) getActivity()).showExitDialog();
                return;
            }
            onRefresh();
            // The list stays hidden while a fresh frame is requested; waitingForDefault makes the
            // next showMode reply open the default page.
            recyclerView.setVisibility(View.INVISIBLE);
            UserInput refreshInput = new UserInput(null, 65532);
            if (this.activity != null) {
                this.activity.sendUserInput(refreshInput);
            }
            waitingForDefault = true;
        } else if (v.getId() == R.id.image_graph_datastream) {
            if (lastMessage == null) return;
            // The current rows, with their patched values, replace the items in a copy of the last
            // message. showMode is set on lastMessage itself before copying, so the copy carries
            // it too.
            CDSMessage.CDSItem[] itemArray = new CDSMessage.CDSItem[items.size()];
            items.toArray(itemArray);
            lastMessage.showMode = true;
            CDSMessage msg = lastMessage.copy();
            msg.items = itemArray;
            if (this.activity != null) {
                this.activity.switchPage(ShowMode.SHOW_LINE, msg, null);
            }
        } else if (v.getId() == R.id.button_freeze_datastream) {
            expanded = !expanded;
            // The adapter freezes or resumes together with the flag, and the button names the
            // action a click would take.
            adapter.setFrozen(expanded);
            Button freezeBtn = (Button) findViewById(R.id.button_freeze_datastream);
            int label = expanded ? R.string.resume_stream : R.string.freeze_stream;
            freezeBtn.setText(label);
        } else if (v.getId() == R.id.image_start_stop) {
            toggleStream(v);
        } else if (v.getId() == R.id.image_record_datastream) {
            if (recording) {
                // While recording, the record button opens the save dialog instead of starting
                // again.
                Dialog dialog = saveDialogHelper.dialog;
                dialog.show();
                dialog.getWindow().setContentView(saveDialogHelper.view);
            } else {
                if (this.activity != null) {
                    // The recording flag and hasBattery are set before startRecord. The CSV folder
                    // is shown in valueText, and the button blinks while recording.
                    recording = true;
                    recordTimer = new ElapsedTimer(unitText);
                    recordTimer.thread.start();
                    this.activity.hasBattery = recording;
                    String dir = CsvRecordPaths.csvRecordsDir(getContext());
                    this.valueText.setText(dir);
                    AppContextProvider.getContext().getResources().getString(R.string.recording);
                    this.activity.appCore.manager.startRecord();
                    startBlink(v);
                }
                // The export panel replaces the tools even when no activity is attached.
                setControlsVisible(true);
            }
        } else if (v.getId() == R.id.btn_switch_view) {
            // graphMode true means the two-column grid; the button text names the layout a click
            // would switch to.
            if (!adapter.graphMode) {
                layoutToggleButton.setText(R.string.single_view);
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
                recyclerView.setLayoutManager(gridLayoutManager);
            } else {
                layoutToggleButton.setText(R.string.split_view);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(linearLayoutManager);
            }
            // Charts are cleared before graphMode flips. The grid hint shows only in list mode,
            // and a scroll update is scheduled for the new layout.
            adapter.clearCharts();
            adapter.graphMode = !adapter.graphMode;
            gridHintView.setVisibility(adapter.graphMode ? View.GONE : View.VISIBLE);
            scheduleScrollUpdate();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Each chart view stops scrolling, and failures are ignored so the rest still stop;
            // then the list is emptied.
            ArrayList<CombineLineView> views = adapter.lineViews;
            if (views.size() > 0) {
                for (int i = 0; i < views.size(); i++) {
                    try {
                        views.get(i).stopScroll();
                    } catch (Exception ignored) {
                    }
                }
                views.clear();
            }
        }
        if (handler != null) {
            // Pending scroll tasks are dropped so none runs after destroy.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.recyclerView.setVisibility(View.VISIBLE);
        // The start/stop button blinks while the activity is connected and is still otherwise.
        if (activity != null && activity.connected) {
            startBlink(findViewById(R.id.image_start_stop));
        } else {
            View playBtn = findViewById(R.id.image_start_stop);
            if (playBtn != null) playBtn.clearAnimation();
        }
        if (!hidden) {
            // Showing the page restores the adapter selection saved in index, then resets index to
            // -1. flagX hides the graph and record buttons.
            setButtonsEnabled(true);
            adapter.selectedPos = this.index;
            this.index = -1;
            if (this.activity.flagX) {
                findViewById(R.id.image_graph_datastream).setVisibility(View.GONE);
                findViewById(R.id.image_record_datastream).setVisibility(View.GONE);
            } else {
                findViewById(R.id.image_graph_datastream).setVisibility(View.VISIBLE);
                findViewById(R.id.image_record_datastream).setVisibility(View.VISIBLE);
            }
            int firstVisible;
            if (recyclerView == null) {
                firstVisible = -1;
            } else {
                // The cast holds for both layouts, since GridLayoutManager extends
                // LinearLayoutManager.
                firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            }
            if (firstVisible != -1) {
                recyclerView.scrollToPosition(firstVisible);
                // After the list scrolls back, a second scroll task (mode 1) runs 150 ms later.
                this.handler.postDelayed(new AdapterScrollTask(this, 1), 150L);
            }
        } else {
            // Hiding disables the controls, keeps the selection in index for the next show and
            // drops the charts.
            setButtonsEnabled(false);
            this.index = adapter.selectedPos;
            adapter.clearCharts();
            adapter.clearCharts();
        }
        Button btn = (Button) findViewById(R.id.button_freeze_datastream);
        int label = expanded ? R.string.resume_stream : R.string.freeze_stream;
        btn.setText(label);
    }

    @Override
    public final void onResume() {
        super.onResume();
        Button btn = (Button) findViewById(R.id.button_freeze_datastream);
        int label = expanded ? R.string.resume_stream : R.string.freeze_stream;
        btn.setText(label);
        // A remembered selection is scrolled back into view and followed by a scroll update.
        int selPos = adapter.selectedPos;
        if (selPos != -1) {
            recyclerView.scrollToPosition(selPos);
            scheduleScrollUpdate();
        }
    }

    @Override
    public final void onHide() {
        if (adapter != null) {
            adapter.clearCharts();
        }
    }

    @Override
    public final void onFileSelected() {
        String filePath = "";
        View recordBtn = findViewById(R.id.image_record_datastream);
        // Stopping turns recording off, resets the frame counter and hasBattery, stops the blink
        // and takes the file path from the manager. Without an active recording none of this runs.
        if (activity != null && recording) {
            recording = false;
            recordTimer.running = true;
            updateCount = 0;
            activity.hasBattery = false;
            if (recordBtn != null) recordBtn.clearAnimation();
            filePath = this.activity.appCore.manager.getRecordPath();
        }
        csvFile = new File(filePath);
        // The name dialog opens only for an existing file. Its folder is kept for exportCsv, and
        // the dialog keeps the soft keyboard up and dims what is behind it.
        if (csvFile.exists()) {
            csvDirectory = csvFile.getParent();
            NameDialog nameDialog = new NameDialog(activity, csvFile.getName());
            nameDialog.listener = this;
            Dialog dialog = nameDialog.dialog;
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(nameDialog.view);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(lp);
        }
        // The normal toolbar returns in every case.
        setControlsVisible(false);
    }

    @Override
    public final void setupListeners() {
        findViewById(R.id.image_refresh_datastream).setOnClickListener(this);
        findViewById(R.id.image_graph_datastream).setOnClickListener(this);
        findViewById(R.id.image_record_datastream).setOnClickListener(this);
        findViewById(R.id.image_start_stop).setOnClickListener(this);
        findViewById(R.id.button_freeze_datastream).setOnClickListener(this);
        layoutToggleButton.setOnClickListener(this);
        // The adapter and layout button are used here, so setupRecyclerView and initViews must
        // have run first.
        adapter.listFragment = this;
        adapter.callback = new CallbackAdapter(2);
        recyclerView.addOnScrollListener(new AdapterScrollListener(this));
    }

    @Override
    public final void onPageChanged() {
        // Clearing the flag makes the next in-place update resize the view cache.
        cacheSized = false;
    }

    @Override
    public final void handleMessage(CDSMessage msg) {
        // Messages that arrive before setupRecyclerView creates the list are dropped.
        if (items == null) return;
        if (recording) {
            // Every frame received while recording raises the counter shown on screen.
            updateCount = updateCount + 1;
            refreshCountText.setText("" + updateCount);
        }
        // A full rebuild happens when the list is empty or the message is showMode. For example, a
        // first frame of 20 items fills the list, and a later 3-item frame only patches those 3
        // rows.
        boolean canUpdate = items.size() != 0 && !msg.showMode;
        if (!canUpdate) {
            items.clear();
            indexByPgId.clear();
            adapter.notifyDataSetChanged();
            // A showMode reply to a refresh leaves the list empty and passes the message to the
            // default page.
            if (msg.showMode && waitingForDefault) {
                waitingForDefault = false;
                if (activity != null) {
                    adapter.graphMode = false;
                    activity.switchPage(ShowMode.SHOW_DEFAULT, msg, null).onHide();
                }
            } else {
                Collections.addAll(items, msg.items);
                scheduleScrollUpdate();
            }
            lastMessage = msg;
            // The pgId index is rebuilt from the new rows, and the reference flag decides whether
            // rows show reference data.
            buildIndex(items);
            adapter.showRef = msg.hasReference;
            adapter.notifyDataSetChanged();
        } else {
            // A frozen list ignores value updates.
            if (expanded) return;
            if (!cacheSized) {
                if (this.recyclerView != null) {
                    // The cache is sized once to the item count, so every row can keep its view
                    // while scrolling.
                    this.recyclerView.setItemViewCacheSize(adapter.getItemCount());
                    cacheSized = true;
                }
            }
            // A one-item message notifies only its position. Larger messages notify the positions
            // of their indexed items once all values are patched.
            boolean singleUpdate = msg.items.length == 1;
            for (int i = 0; i < msg.items.length; ++i) {
                // Items whose pgId has no row are ignored.
                if (indexByPgId.containsKey(msg.items[i].pgId)) {
                    int pos = (Integer) indexByPgId.get(msg.items[i].pgId);
                    ((CDSMessage.CDSItem) items.get(pos)).value = msg.items[i].value;
                    ((CDSMessage.CDSItem) items.get(pos)).unit = msg.items[i].unit;
                    if (singleUpdate) {
                        adapter.notifyItemChanged(pos);
                    }
                }
            }
            if (msg.items.length > 1) {
                for (int i = 0; i < msg.items.length; ++i) {
                    if (indexByPgId.containsKey(msg.items[i].pgId)) {
                        adapter.notifyItemChanged((Integer) indexByPgId.get(msg.items[i].pgId));
                    }
                }
            }
        }
        if (countText != null) {
            // The refresh hint shows only for messages with reference data; the counter reads as
            // "shown/currentMode".
            refreshTipView.setVisibility(msg.hasReference ? View.VISIBLE : View.GONE);
            refreshIconView.setVisibility(msg.hasReference ? View.VISIBLE : View.GONE);
            countText.setText("" + adapter.getItemCount());
            if (activity != null) {
                totalText.setText("/" + ((DataStreamActivity) getActivity()).currentMode);
            }
        }
    }

    public final void setButtonsEnabled(boolean enabled) {
        // Enables or disables the six toolbar controls together.
        findViewById(R.id.image_refresh_datastream).setEnabled(enabled);
        findViewById(R.id.image_graph_datastream).setEnabled(enabled);
        findViewById(R.id.image_record_datastream).setEnabled(enabled);
        findViewById(R.id.image_start_stop).setEnabled(enabled);
        findViewById(R.id.button_freeze_datastream).setEnabled(enabled);
        findViewById(R.id.btn_switch_view).setEnabled(enabled);
    }

    public final void setControlsVisible(boolean showExportList) {
        // True shows the recording panel and hides the tools and four buttons. The record button
        // stays visible so it can be pressed again to stop.
        progressView.setVisibility(showExportList ? View.VISIBLE : View.GONE);
        listView.setVisibility(showExportList ? View.GONE : View.VISIBLE);
        findViewById(R.id.image_refresh_datastream).setVisibility(showExportList ? View.GONE : View.VISIBLE);
        findViewById(R.id.image_graph_datastream).setVisibility(showExportList ? View.GONE : View.VISIBLE);
        findViewById(R.id.image_start_stop).setVisibility(showExportList ? View.GONE : View.VISIBLE);
        findViewById(R.id.button_freeze_datastream).setVisibility(showExportList ? View.GONE : View.VISIBLE);
    }

    public final void scheduleScrollUpdate() {
        // The scroll task (mode 0) runs 100 ms later on the handler; onDestroy drops it if it is
        // still pending.
        handler.postDelayed(new AdapterScrollTask(this, 0), 100L);
    }
}
