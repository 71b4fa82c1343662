/*
 * Shows CDS data stream items in a ListView, keeps them updated from incoming messages, and lets
 * the user check items and ask for them to be zoomed. handleMessage works in two ways. A first
 * message, or one flagged showMode, rebuilds or leaves the list. Any other message updates values
 * in place, looking rows up through indexByPgId. The zoom button and the header both send a
 * UserInput of list ids and remember the scroll position, which onHiddenChanged restores when the
 * page is shown again. setupData dereferences the adapter built in setupListeners and the
 * headerView found in initViews, so both must run before it.
 */
package app.cds;

import com.draronex.appcore.R;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.SparseArrayCompat;

import app.chart.config.ShowMode;
import app.stats.ChannelStats;
import app.datastream.DataStreamItemDelegate;
import app.datastream.DataStreamListAdapter;
import app.datastream.ItemDelegateMap;

import com.draronex.appcore.diagnosis.UserInput;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataStreamFragment extends app.chart.config.DataStreamFragment
        implements View.OnClickListener {

    public DataStreamListAdapter adapter;
    public ListView listView;
    public boolean selectMode = false;
    public View referenceLayout;
    public View referenceBar;
    public TextView countText;
    public TextView totalText;
    public DataStreamActivity activity2;
    /**
     * Shared with the adapter as both items and items2, so in-place edits made here reach the
     * adapter without copying.
     */
    public ArrayList<CDSMessage.CDSItem> items;
    /**
     * First visible row saved before a zoom request or page switch; -1 means nothing to restore.
     */
    public int savedScrollPosition = -1;

    /**
     * Set when a zoom or header request is sent, and cleared when the page is shown again or the
     * list is rebuilt.
     */
    public boolean awaitingResult = false;

    @Override
    public final int getLayoutId2() {
        return R.layout.fragment_datastream_cds;
    }

    @Override
    public final void initViews() {
        selectMode = false;
        awaitingResult = false;
        referenceLayout = findViewById(R.id.layout_reference);
        referenceBar = findViewById(R.id.view_reference);
        countText = (TextView) findViewById(R.id.count);
        totalText = (TextView) findViewById(R.id.total);
        listView = (ListView) findViewById(R.id.listview);
        ProgressBar progress = (ProgressBar) findViewById(R.id.loading);
        // The progress bar acts as the empty view, so a loading spinner shows until the first
        // message fills the list.
        listView.setEmptyView(progress);
        headerView = findViewById(R.id.view_header);
    }

    @Override
    public final void setupListeners() {
        items = new ArrayList<>();
        DataStreamListAdapter listAdapter = new DataStreamListAdapter();
        listAdapter.context = activity2;
        listAdapter.items = items;
        ItemDelegateMap delegateMap = listAdapter.delegateMap = new ItemDelegateMap();
        DataStreamItemDelegate delegate = new DataStreamItemDelegate();
        SparseArrayCompat delegates = delegateMap.delegates;
        // Keying by the current size appends the delegate under the next free key, which is 0 on
        // this fresh map.
        delegates.put(delegates.size(), delegate);
        listAdapter.dirty = false;
        listAdapter.clickedPosition = 0;
        // -1 stands for no selected index.
        listAdapter.selectedIndex = -1;
        listAdapter.itemCache = new ArrayList<>();
        listAdapter.items2 = items;
        listAdapter.activity = activity2;
        listAdapter.listView = listView;
        listAdapter.checkedStates = new HashMap<>();
        listAdapter.holders = new HashMap<>();
        adapter = listAdapter;
        listView.setAdapter(listAdapter);
    }

    @Override
    public final void setupData() {
        updateBottomBar();
        findViewById(R.id.btn_clear).setOnClickListener(this);
        findViewById(R.id.btn_zoom).setOnClickListener(this);
        findViewById(R.id.btn_select).setOnClickListener(this);
        headerView.setOnClickListener(this);
        adapter.footer = this;
        // Registered after adapter.footer is set, so scroll callbacks find the adapter fully
        // wired.
        listView.setOnScrollListener(new ScrollStateListener(this));
    }

    /**
     * On hide, selectedIndex is saved in index and the selection is cleared. On show, it is
     * restored and index goes back to -1, so each hidden value is restored at most once.
     */
    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateBottomBar();
        // The mainLe view blinks only while the activity is connected; otherwise any running blink
        // is stopped.
        if (activity2 != null && activity2.connected) {
            startBlink(findViewById(R.id.mainLe));
        } else {
            View view = findViewById(R.id.mainLe);
            if (null != view) {
                view.clearAnimation();
            }
        }
        if (!hidden) {
            awaitingResult = false;
            setButtonsEnabled(adapter.countChecked() > 0);
            // Scroll back to where the list was when the zoom request left the page, reset the
            // marker so this happens once, then run a PositionUpdater in mode 0 after 150 ms.
            if (savedScrollPosition != -1) {
                listView.setSelection(savedScrollPosition);
                savedScrollPosition = -1;
                handler.postDelayed(new PositionUpdater(this, 0), 150);
            }
            // give the adapter back the index it had when the page was hidden
            adapter.selectedIndex = index;
            index = -1;
        } else {
            index = adapter.selectedIndex;
            adapter.clearSelection();
            adapter.clearSelection();
        }

        ((Button) findViewById(R.id.btn_select)).setText(selectMode ? R.string.cancel : R.string.select);
    }

    public final void updateBottomBar() {
        if (activity2 != null && activity2.listMode) {
            // The visibility check keeps repeated calls from restarting the blink or clearing it
            // again.
            if (headerView != null && headerView.getVisibility() != View.VISIBLE) {
                headerView.setVisibility(View.VISIBLE);
                startBlink(headerView);
            }
        } else {
            if (headerView != null && headerView.getVisibility() != View.INVISIBLE) {
                headerView.setVisibility(View.INVISIBLE);
                if (null != headerView) {
                    headerView.clearAnimation();
                }
            }
        }
    }

    @Override
    public final void onPageChanged() {
        adapter.setSelectMode(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_clear) {
            // Notify only when something was checked, then reset the counter to 0 of total, which
            // also disables the clear and zoom buttons.
            HashMap<Integer, Boolean> states = adapter.checkedStates;
            if (states != null && states.size() != 0) {
                adapter.checkedStates.clear();
                adapter.notifyDataSetChanged();
            }
            updateCounts(0, adapter.items.size());
        } else if (v.getId() == R.id.btn_zoom) {
            ArrayList<String> ids = adapter.getCheckedItems();
            // A request needs between 1 and 8 checked ids. With 9 checked, a toast is shown and
            // nothing is sent, and with none the click is ignored without a message.
            if (ids == null || ids.size() == 0 || ids.size() > 8) {
                if (ids != null && ids.size() > 8) {
                    Toast.makeText(v.getContext(), R.string.msg_at_most_8_pids_supported, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            String[] pgIds = new String[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                // One empty id cancels the whole request, not just that entry.
                if (TextUtils.isEmpty(ids.get(i))) {
                    return;
                }
                pgIds[i] = ids.get(i);
            }
            // Saved so that onHiddenChanged can restore this position when the page is shown
            // again.
            savedScrollPosition = listView.getFirstVisiblePosition();
            awaitingResult = true;
            // Marks this request as coming from the zoom button rather than from the header.
            activity2.fromHeader = false;
            UserInput input = new UserInput(pgIds, 128);
            if (activity != null) {
                activity.sendUserInput(input);
            }
        } else if (v.getId() == R.id.btn_select) {
            selectMode = !selectMode;
            Button button = ((Button) findViewById(R.id.btn_select));
            button.setText(selectMode ? R.string.cancel : R.string.select);
            adapter.setSelectMode(selectMode);
            if (!selectMode) {
                logVisibleRange(listView);
            }
        } else if (v.getId() == R.id.view_header) {
            // Here the ids are list indices looked up by pgId and turned into strings for every
            // page entry marked selected.
            HashMap<String, ChannelStats> pageHistory = activity2.pageHistory;
            ArrayList<String> alreadyC = new ArrayList<>();
            try {
                for (Map.Entry<String, ChannelStats> entry : pageHistory.entrySet()) {
                    if (entry.getValue().selected) {
                        alreadyC.add(String.valueOf(indexByPgId.get(entry.getValue().pgId)));
                    }
                }
            } catch (Exception e2) {
            }

            if (alreadyC.size() == 0) {
                return;
            }
            String[] pgIds = new String[alreadyC.size()];
            for (int i = 0; i < alreadyC.size(); i++) {
                if (TextUtils.isEmpty(alreadyC.get(i))) {
                    return;
                }
                pgIds[i] = alreadyC.get(i);
            }
            savedScrollPosition = listView.getFirstVisiblePosition();
            awaitingResult = true;
            activity2.fromHeader = true;

            Log.d("---->fragment:", "" + pgIds.length);
            UserInput input = new UserInput(pgIds, 128);
            if (activity != null) {
                activity.sendUserInput(input);
            }

        }
    }

    /**
     * For example, 3 checked of 20 shows "3" and "/20". Nothing changes until both text views are
     * bound.
     */
    public final void updateCounts(int checked, int total) {
        if (countText != null && totalText != null) {
            countText.setText(String.valueOf(checked));
            totalText.setText("/" + total);
            setButtonsEnabled(checked > 0);
        }
    }

    public final void setButtonsEnabled(boolean enabled) {
        findViewById(R.id.btn_clear).setEnabled(enabled);
        findViewById(R.id.btn_zoom).setEnabled(enabled);
    }

    @Override
    public final void applyZoom(int position) {
        // Refuses a ninth checked item, matching the 8-id limit of the zoom button.
        if (adapter.getCheckedItems().size() == 8) {
            Toast.makeText(getContext(), R.string.msg_at_most_8_pids_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        adapter.checkedStates.put(position, true);
        adapter.clickedPosition = position;
        ListView adapterList = adapter.listView;
        int first = adapterList.getFirstVisiblePosition();
        int last = adapterList.getLastVisiblePosition();
        // Every visible row is redrawn, so check marks show the new state right away.
        for (int i = first; i <= last; i++) {
            adapter.refreshVisibleItem(adapterList, i);
        }
        listView.setSelection(position);
        int checked = adapter.getCheckedItems().size();
        int total = adapter.items.size();
        countText.setText(String.valueOf(checked));
        totalText.setText("/" + total);
        setButtonsEnabled(true);
        int s;
        int e;
        // Sends a window of up to 9 indices. For total 20 and position 5, the window is 5..13. For
        // position 15, it is 12..19. For total 4 and position 1, it is 0..3.
        if (total - position > 8) {
            s = position;
            e = position + 8;
        } else {
            s = Math.max(0, total - 8);
            e = total - 1;
        }
        sendRange(s, e);

    }

    @Override
    public final void handleMessage(CDSMessage message) {
        try {
            // Messages that arrive before setupListeners created the list are dropped.
            if (items == null) return;
            if (items.size() == 0 || message.showMode) {
                // A showMode message arriving while rows are shown saves the first visible row (or
                // -1 without a list), empties the list and the pgId lookup, and hands the message
                // to the select page.
                if (items.size() != 0 && message.showMode) {
                    ListView list = listView;
                    int first;
                    if (list == null) {
                        first = -1;
                    } else {
                        first = list.getFirstVisiblePosition();
                        list.getLastVisiblePosition();
                    }
                    savedScrollPosition = first;
                    list = listView;
                    if (list != null) {
                        list.getFirstVisiblePosition();
                        list.getLastVisiblePosition();
                    }

                    items.clear();
                    indexByPgId.clear();
                    adapter.notifyDataSetChanged();
                    if (activity != null) {
                        activity.switchPage(ShowMode.SHOW_SELECT, message, null);
                    }
                    return;
                }

                items.clear();
                indexByPgId.clear();
                adapter.notifyDataSetChanged();
                for (int i = 0; i < message.items.length; i++) {
                    // Each item is copied, so nulling message.items at the end leaves the list
                    // intact.
                    this.items.add(message.items[i].copy());
                }
                // The first window sent is 0..size-1 for up to 8 items and 0..8 beyond that. With
                // 5 items it is 0..4, and with 20 items it is 0..8.
                sendRange(0, this.items.size() <= 8 ? this.items.size() - 1 : 8);
                updateCounts(0, adapter.items.size());
                buildIndex(items);
                adapter.dirty = message.hasReference;
                awaitingResult = false;
                adapter.notifyDataSetChanged();

            } else {
                // Incremental updates are ignored while select mode is on.
                if (selectMode) {
                    return;
                }
                if (message.items != null) {
                    int num = message.items.length;
                    for (int i = 0; i < message.items.length; i++) {
                        // Items whose pgId is not in the lookup are skipped. Matched rows get
                        // their value and unit replaced in place.
                        if (indexByPgId.containsKey(message.items[i].pgId)) {
                            int index = (Integer) indexByPgId.get(message.items[i].pgId);
                            items.get(index).value = message.items[i].value;
                            items.get(index).unit = message.items[i].unit;
                            // A one-item message redraws its row at once. A larger message instead
                            // redraws a window of rows starting at winLeftIndex after all values
                            // are written.
                            if (num == 1) {
                                adapter.refreshVisibleItem(adapter.listView, index);
                            }
                        }
                    }
                    if (num > 1) {
                        int left = message.winLeftIndex;
                        int count = message.winRightIndex + 1;
                        ListView adapterList = adapter.listView;
                        for (int i = left; i < left + count; i++) {
                            adapter.refreshVisibleItem(adapterList, i);
                        }
                    }
                }
            }
            // The null check holds off view updates until initViews has bound the views. The
            // reference views follow message.hasReference.
            if (totalText != null) {
                referenceLayout.setVisibility(message.hasReference ? View.VISIBLE : View.GONE);
                referenceBar.setVisibility(message.hasReference ? View.VISIBLE : View.GONE);
                if (getActivity() != null) {
                    if (adapter.getCheckedItems() != null) {
                        countText.setText("" + adapter.getCheckedItems().size());
                    } else {
                        countText.setText("");
                    }
                    totalText.setText("/" + adapter.items.size());
                }
            }

            // Drops the message's array after use. Any rebuilt rows hold copies, so the list is
            // unaffected.
            message.items = null;
        } catch (Exception e1) {
            // Any failure while handling a message is printed and swallowed, so a single bad
            // message does not end the stream.
            e1.printStackTrace();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (items != null) {
            items.clear();
        }
        if (adapter != null) {
            ArrayList selectedItems = adapter.itemCache;
            if (selectedItems.size() > 0) {
                for (int j = 0; j < selectedItems.size(); j++) {
                    // A failure to stop one cached view is ignored so that the remaining views
                    // still get stopped.
                    try {
                        ((CombineLineView) selectedItems.get(j)).stopScroll();
                    } catch (Exception e2) {
                    }
                }
                selectedItems.clear();
            }
        }
        if (handler != null) {
            // Removes pending callbacks, such as a delayed PositionUpdater, so none run after the
            // fragment is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public final void onHide() {
        if (adapter != null) {
            // After the selection is cleared, the clear and zoom buttons are enabled only if
            // checked items remain.
            adapter.clearSelection();
            setButtonsEnabled(adapter.countChecked() > 0);
        }
    }
}
