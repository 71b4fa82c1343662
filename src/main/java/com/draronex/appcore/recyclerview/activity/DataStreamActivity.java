/*
 * Runs a data stream screen that keeps four fragments in one container and switches among them by
 * ShowMode, hiding the rest. onCreate builds the views, adds the fragments, starts the shared
 * queue worker thread and takes its CdsProcessor2 as the channel for user input, then registers a
 * battery status receiver. showPage records the current and previous page, which resolvePage's
 * SHOW_PREV and back navigation use to return. A list mode swaps the main layout for a searchable
 * RecyclerView filled from selectedItems. onBackPressed throttles presses, then leaves list mode,
 * shows an exit dialog, sends an exit command, or returns to the previous page.
 */
package com.draronex.appcore.recyclerview.activity;

import app.cds.CdsFragment;
import app.cds.DataStreamDetailFragment;
import app.cds.DataStreamFragment;
import app.cds.DataStreamListFragment;

import app.chart.SpacingItemDecoration;
import app.chart.config.ShowMode;

import app.datastream2.DataStreamAdapter;
import app.datastream2.ItemBinder;
import app.datastream2.ItemViewHolder;
import app.datastream2.ListAdapter;

import app.dialog.ActivityState;
import app.dialog.CallbackAdapter;
import app.dialog.CdsMessageWorker;
import app.dialog.LocaleActivity;
import app.dialog.MessageDialog;
import app.dialog.QueueHolder;
import app.dialog.SearchTextWatcher;
import app.dialog.StatusIconUpdater;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.draronex.appcore.AppCore;
import com.draronex.appcore.battery.BatteryStatus;
import com.draronex.appcore.diagnosis.CdsProcessor2;
import com.draronex.appcore.diagnosis.UserInput;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.widget.BatteryView;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DeviceCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.battery.StatusListener;
import app.battery.StatusReceiver;

public class DataStreamActivity extends LocaleActivity implements View.OnClickListener, ItemBinder, StatusListener {
    public static String currentSerial = "";
    public int currentMode;
    public boolean flagX;
    public ImageView statusIcon;
    public int commandCount;
    public BatteryView batteryView;
    public StatusReceiver batteryReceiver;
    public CdsProcessor2 userInput;
    public View titleBar;
    public View searchPanel;
    public TextView titleText;
    public ListAdapter listAdapter;
    public EditText searchInput;
    public View bottomBar;
    public View contentContainer;
    public TextView statusText;
    /**
     * When true, onDestroy stops the diagnosis session; it also picks the exit dialog message and
     * whether back on the list page asks before exiting.
     */
    public boolean connected;
    /** Set by the default page: whether its last item request came from the list header. */
    public boolean fromHeader;
    public boolean hasBattery;
    public View filterBar;
    /**
     * Set by showPage to the fragment last shown; back handling and the line-chart back button
     * branch on its type.
     */
    public app.chart.config.DataStreamFragment currentPage;
    /**
     * The page that was current before the last showPage call; SHOW_PREV and back navigation from
     * the detail or line-chart page return to it.
     */
    public app.chart.config.DataStreamFragment previousPage;
    /**
     * Backing list of listAdapter; it is cleared and refilled from selectedItems each time list
     * mode is entered.
     */
    public final ArrayList listItems;
    public final ArrayList selectedItems;
    public TextView batteryText;
    public RecyclerView recyclerView;
    public final HashMap pageHistory;
    /**
     * One fragment per ShowMode, filled in onCreate; showPage hides every entry whose key differs
     * from the requested mode.
     */
    public final HashMap<ShowMode, app.chart.config.DataStreamFragment> pageMap;
    /**
     * Set when an exit command is sent; while true, back on the list page sends nothing more.
     */
    public boolean commandPending;
    public boolean listMode;
    public boolean paused;
    public boolean stopped;
    /**
     * Time of the last back press, including throttled ones, in System.currentTimeMillis units.
     */
    public long lastBackTime;

    public DataStreamActivity() {
        super();
        this.currentPage = null;
        this.previousPage = null;
        this.listAdapter = null;
        this.listItems = new ArrayList();
        this.selectedItems = new ArrayList();
        this.pageHistory = new HashMap();
        this.pageMap = new HashMap<>();
        this.commandPending = false;
        this.listMode = false;
        this.paused = false;
        this.connected = false;
        this.hasBattery = false;
        this.lastBackTime = 0;
        this.stopped = false;
    }

    @Override
    public final int getLayoutId() {
        return 2131492917;
    }

    /**
     * Shows the charging indicator only when status is 1. A null status changes nothing; a
     * negative measure still updates the indicator but leaves the level widgets as they were.
     * Example: measure 42 gives setBattery(42) and the text "42%".
     */
    @Override
    public final void onBatteryStatusChanged(BatteryStatus batteryStatus) {
        if(batteryStatus == null) {
            return;
        }

        View chargingView = this.findViewById(2131296427);
        chargingView.setVisibility((batteryStatus.status == 1 ? View.VISIBLE : View.GONE));
        int measure = batteryStatus.measure;
        if(measure < 0) {
            return;
        }

        this.batteryView.setBattery(measure);
        this.batteryText.setText(String.valueOf(batteryStatus.measure) + '%');
    }

    /**
     * The back button on the line-chart page returns to the select page instead of acting as a
     * system back press; the other two ids enter and leave list mode.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == 2131296334) {
            if(this.currentPage instanceof CdsFragment) {
                this.resolvePage(ShowMode.SHOW_SELECT, null, null);
                return;
            }

            this.onBackPressed();
            return;
        }

        if(id == 2131296346) {
            this.setListMode(true);
            return;
        }

        if(id == 2131296437) {
            this.setListMode(false);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        this.stopped = false;
        Log.d("StreamActivity", "开始启动原生数据流");
        this.getWindow().getDecorView().setKeepScreenOn(true);
        boolean stopping = ActivityState.stopping;
        // super.onCreate runs before setContentView so the base activity is set up before the
        // views below are looked up.
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(0, 0);
        this.setContentView(2131492893);
        // Cleared so the map holds only the fragments created in this call.
        this.pageMap.clear();
        this.findViewById(2131296334).setOnClickListener(this);
        this.findViewById(2131296346).setOnClickListener(this);
        statusText = (TextView) findViewById(2131296455);
        this.titleBar = this.findViewById(2131296470);
        this.searchPanel = this.findViewById(2131296467);
        this.searchPanel.setVisibility(View.GONE);
        titleText = (TextView) findViewById(2131296621);
        this.bottomBar = this.findViewById(2131296468);
        this.filterBar = this.findViewById(2131296463);
        ((TextView) this.findViewById(2131296437)).setOnClickListener(this);
        recyclerView = (RecyclerView) this.findViewById(2131296488);
        searchInput = (EditText) this.findViewById(2131296391);
        this.contentContainer = this.findViewById(2131296402);
        this.searchInput.addTextChangedListener(new SearchTextWatcher(this));
        this.statusIcon = (ImageView) this.findViewById(2131296428);
        // StatusIconUpdater is posted to the UI thread with the shared counter so the status icon
        // starts in the right state.
        this.runOnUiThread(new StatusIconUpdater(ActivityState.counter, 0, this));

        this.batteryView = (BatteryView) findViewById(2131296324);
        this.batteryText = (TextView) findViewById(2131296611);

        // Focus goes to the title so the search field does not take it and open the keyboard at
        // start.
        this.titleText.setText(ActivityState.lastValue);
        this.titleText.requestFocus();
        this.titleText.requestFocusFromTouch();

        // All four pages go into the same container in one transaction; only the default page is
        // shown, the others start hidden.
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        DataStreamFragment fragment = new DataStreamFragment();
        fragment.streamActivity = this;
        fragment.activity2 = this;
        fragment.indexByPgId.clear();
        fragment.activity = this;
        this.pageMap.put(ShowMode.SHOW_DEFAULT, fragment);
        ft.add(2131296402, fragment, "SHOW_DEFAULT");
        ft.show(fragment);

        DataStreamListFragment listFrag = new DataStreamListFragment();
        listFrag.streamActivity = this;
        listFrag.items = new ArrayList<>();
        listFrag.adapter = new DataStreamAdapter(this, listFrag.items);
        listFrag.indexByPgId.clear();
        listFrag.onHide();
        listFrag.activity = this;
        this.pageMap.put(ShowMode.SHOW_SELECT, listFrag);
        ft.add(2131296402, listFrag, "SHOW_SELECT");
        ft.hide(listFrag);

        app.chart.config.DataStreamFragment cdsFragment = new CdsFragment();
        cdsFragment.streamActivity = this;
        cdsFragment.activity = this;
        this.pageMap.put(ShowMode.SHOW_LINE, cdsFragment);
        ft.add(2131296402, cdsFragment, "SHOW_LINE");
        ft.hide(cdsFragment);

        app.chart.config.DataStreamFragment detailFrag = new DataStreamDetailFragment();
        detailFrag.streamActivity = this;
        detailFrag.activity = this;
        this.pageMap.put(ShowMode.SHOW_ZOOM, detailFrag);
        ft.add(2131296402, detailFrag, "SHOW_ZOOM");
        ft.hide(detailFrag);

        ft.commit();
        // Makes the default page current through showPage; previousPage stays null because no page
        // was current before.
        this.resolvePage(ShowMode.SHOW_DEFAULT, null, null);
        View localeView = this.findViewById(2131296478);
        // The locale view is shown only when the culture is zh-CN, and only checked when appCore
        // is available.
        if(localeView != null && this.appCore != null) {
            boolean flag2 = this.currentCulture().equalsIgnoreCase("zh-CN");
            localeView.setVisibility((flag2 ? View.VISIBLE : View.GONE));
        }

        CdsMessageWorker queueWorker = QueueHolder.queueWorker;
        // The activity is set on the worker before its thread starts, so the worker can see it
        // from the first run.
        queueWorker.activity = this;
        queueWorker.workerThread = new Thread(queueWorker);
        queueWorker.workerThread.start();
        // May be null; sendUserInput and onBackPressed log and skip sending in that case.
        this.userInput = queueWorker.dialog;
        this.batteryReceiver = new StatusReceiver(this, this);
        this.batteryReceiver.register();
    }

    /**
     * Undoes what onCreate set up: unregisters the battery receiver through the context it holds,
     * and stops the diagnosis session if connected; connected is cleared only when appCore was
     * there to stop it.
     */
    @Override
    public final void onDestroy() {
        StatusReceiver batteryReceiver = this.batteryReceiver;
        if(batteryReceiver != null) {
            Context context = batteryReceiver.context;
            if(context != null) {
                context.unregisterReceiver(batteryReceiver);
            }
        }

        if(this.connected) {
            AppCore appCore = this.appCore;
            if(appCore != null) {
                appCore.diagnosisRunner.stopSession();
                this.connected = false;
            }
        }

        boolean stopping = ActivityState.stopping;
        super.onDestroy();
    }

    /**
     * Replays the receiver's last known status so the battery widgets show current values after
     * the screen comes back; a null status is ignored by onBatteryStatusChanged.
     */
    @Override
    public final void onResume() {
        super.onResume();
        StatusReceiver batteryReceiver = this.batteryReceiver;
        if(batteryReceiver != null) {
            this.onBatteryStatusChanged(batteryReceiver.batteryStatus);
        }
    }

    /**
     * On the F500 model, the system UI flags and fullscreen flag are applied again on every focus
     * change.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(DeviceCompat.isF500Model()) {
            this.getWindow().getDecorView().setSystemUiVisibility(7943);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Starts the screen from the application context, so callers need no activity of their own.
     */
    public static final void launch() {
        Intent intent = new Intent(AppContextProvider.getContext(), DataStreamActivity.class);
        intent.setFlags(872546304);
        AppContextProvider.getContext().startActivity(intent);
    }

    /**
     * Stamps the input with the processor's id before handing it on; with no processor the input
     * is dropped and an error is logged.
     */
    public final void sendUserInput(UserInput input) {
        CdsProcessor2 userInput = this.userInput;
        if (userInput != null) {
            input.index = userInput.id;
            userInput.onUserInput(input);
        }
        else {
            Log.e("DataStreamActivity", ">>>>>>>>>>>>>>>>>>activityUserInput is null,Unable to call");
        }
    }

    /**
     * Items in list mode are Strings; each is written to the row's text view. Any other item type
     * fails the cast.
     */
    @Override
    public final void bindViewHolder(Object obj, ItemViewHolder itemViewHolder, int position) {
        String s = (String) obj;
        itemViewHolder.setTextById(2131296446, s);
    }

    /**
     * Synchronized on the activity so concurrent switchPage calls run one at a time; resolvePage
     * itself is not synchronized.
     */
    public final synchronized app.chart.config.DataStreamFragment switchPage(ShowMode showMode, CDSMessage msg, ArrayList dataList) {
        return resolvePage(showMode, msg, dataList);
    }

    /**
     * The list-mode button is visible only while the default page is shown.
     */
    public final void showPage(ShowMode showMode, app.chart.config.DataStreamFragment newf, CDSMessage msg, ArrayList dataList) {
        if(newf instanceof DataStreamFragment) {
            this.findViewById(2131296346).setVisibility(View.VISIBLE);
        }
        else {
            this.findViewById(2131296346).setVisibility(View.GONE);
        }
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        // Every registered fragment except the one keyed by showMode is hidden; for SHOW_PREV no
        // key matches, so all are hidden before newf is shown.
        for (Map.Entry<ShowMode, app.chart.config.DataStreamFragment> entry : this.pageMap.entrySet()) {
            System.out.println(">>>hide Fragment:" + entry.getKey() + " ：" + entry.getValue());
            if (entry.getKey() != showMode) {
                ft.hide((Fragment) entry.getValue());
            }
        }
        ft.show(newf);
        ft.commit();
        // onDataUpdated runs before dataList is assigned, so it still sees the list the page held
        // before this call.
        newf.onDataUpdated();
        newf.dataList = dataList;
        if(msg != null) {
            newf.handleMessage(msg);
        }

        // previousPage is only replaced when a page was current, so it keeps the older value on
        // the first call. The outgoing page gets onPageChanged only when switching to the list
        // page outside zoom mode.
        app.chart.config.DataStreamFragment cur = this.currentPage;
        if(cur != null) {
            this.previousPage = cur;
            if(showMode != ShowMode.SHOW_ZOOM && newf instanceof DataStreamListFragment) {
                cur.onPageChanged();
            }
        }

        this.currentPage = newf;
    }

    /**
     * SHOW_PREV shows previousPage and hands it msg after showPage, which is given null, so the
     * message is handled once; every other mode looks up its fragment in pageMap and passes msg
     * through showPage.
     */
    public final app.chart.config.DataStreamFragment resolvePage(ShowMode showMode, CDSMessage msg, ArrayList dataList) {
        if(showMode == ShowMode.SHOW_PREV) {
            app.chart.config.DataStreamFragment page = this.previousPage;
            this.showPage(showMode, page, null, dataList);
            if(msg != null) {
                page.handleMessage(msg);
            }

            return page;
        }
        app.chart.config.DataStreamFragment page = this.pageMap.get(showMode);
        this.showPage(showMode, page, msg, dataList);
        return page;
    }

    /**
     * A connected session without battery gets one message; every other combination gets the same
     * second message.
     */
    public final void showExitDialog() {
        MessageDialog dialog = new MessageDialog();
        if(this.connected && !this.hasBattery) {
            dialog.setMessage(this.getString(2131756021));
        }
        else {
            if (this.hasBattery && !this.connected) {
                dialog.setMessage(this.getString(2131756019));
            } else {
                dialog.setMessage(this.getString(2131756019));
            }
        }
        dialog.titleText = this.getString(2131756017);
        dialog.show(this);
    }

    /**
     * true hides the title, bottom and filter bars and the content container, and shows the search
     * panel and list; false does the reverse.
     */
    public final void setListMode(boolean flag) {
        this.titleBar.setVisibility((flag ? View.GONE : View.VISIBLE));
        this.bottomBar.setVisibility((flag ? View.GONE : View.VISIBLE));
        this.filterBar.setVisibility((flag ? View.GONE : View.VISIBLE));
        this.contentContainer.setVisibility((flag ? View.GONE : View.VISIBLE));
        this.searchPanel.setVisibility((flag ? View.VISIBLE : View.GONE));
        this.recyclerView.setVisibility((flag ? View.VISIBLE : View.GONE));

        // Entering list mode clears the search text, focuses it and forces the keyboard open;
        // leaving hides the keyboard.
        InputMethodManager imm = (InputMethodManager)this.getSystemService("input_method");
        if(!flag) {
            imm.hideSoftInputFromWindow(this.searchPanel.getWindowToken(), 0);
        }
        else {
            this.searchInput.setText("");
            this.searchInput.requestFocus();
            imm.showSoftInput(this.searchInput, InputMethodManager.SHOW_FORCED);
        }
        if(flag) {
            // The adapter, layout manager and spacing decoration are set up only on first entry,
            // so later entries do not stack another decoration.
            if(this.listAdapter == null) {
                this.listItems.clear();
                this.listItems.addAll(this.selectedItems);
                ListAdapter listAdapter = new ListAdapter(this.listItems, this);
                this.listAdapter = listAdapter;
                listAdapter.callback = new CallbackAdapter(this);

                LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                this.recyclerView.setLayoutManager(mLayoutManager);
                ((SimpleItemAnimator)this.recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
                this.recyclerView.addItemDecoration(new SpacingItemDecoration(this, 1));
                this.recyclerView.setAdapter(this.listAdapter);
            }
            else {
                // Later entries refresh in two steps: the list is emptied and notified, then
                // refilled from selectedItems and notified again.
                this.listItems.clear();
                this.listAdapter.notifyDataSetChanged();
                this.listItems.addAll(this.selectedItems);
                this.listAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Ignore back presses that follow the previous one within 700 ms.
        long now = System.currentTimeMillis();
        // A throttled press also updates lastBackTime, so steady rapid presses stay ignored.
        // Example: presses at 0, 500 and 1100 ms; 500 is ignored (500 < 700) and stored, then 1100
        // - 500 = 600 is ignored too.
        if(now - this.lastBackTime < 700L) {
            this.lastBackTime = now;
            return;
        }

        this.lastBackTime = now;
        // A visible list means list mode is open; back closes it first.
        if(this.recyclerView.getVisibility() == View.VISIBLE) {
            this.setListMode(false);
            return;
        }
        app.chart.config.DataStreamFragment page = this.currentPage;
        // On the list page, back asks before exiting when a session or battery is present.
        if(page instanceof DataStreamListFragment && (this.connected || this.hasBattery)) {
            this.showExitDialog();
            return;
        }
        // currentPage is read again after onRefresh so the checks below use whatever page is
        // current then.
        page.onRefresh();
        page = this.currentPage;

        // The default and list pages exit by sending command 65532 through the user input
        // processor; on the list page a second exit is refused while one is pending.
        if(!(page instanceof DataStreamDetailFragment) && !(page instanceof CdsFragment)) {
            boolean isListPage = page instanceof DataStreamListFragment;
            if (isListPage && this.commandPending) {
                Log.e("DataStreamActivity", "退出命令还没执行结束，取消本次发送");
                return;
            }
            // The list is made invisible while the exit command runs.
            if (isListPage) {
                ((DataStreamListFragment) page).recyclerView.setVisibility(View.INVISIBLE);
            }
            this.commandPending = true;

            UserInput exitInput = new UserInput(null, 65532);
            if (this.userInput != null) {
                exitInput.index = this.userInput.id;
                this.userInput.onUserInput(exitInput);
            }
            else {
                Log.e("DataStreamActivity", ">>>>>>>>>>>>>>>>>>activityUserInput is null,Unable to call");
            }
            return;
        }

        // From the detail or line-chart page, back returns to previousPage. The mode only picks
        // which registered fragment showPage leaves unhidden: SHOW_SELECT when previous is the
        // list page, otherwise SHOW_DEFAULT.
        ShowMode showMode = ShowMode.SHOW_DEFAULT;
        app.chart.config.DataStreamFragment previous = this.previousPage;
        boolean isDefaultPage = previous instanceof DataStreamFragment;
        if (!isDefaultPage && previous instanceof DataStreamListFragment) {
            showMode = ShowMode.SHOW_SELECT;
        }
        this.showPage(showMode, previous, (CDSMessage) null, (ArrayList) null);
    }
}
