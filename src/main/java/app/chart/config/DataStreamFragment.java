/*
 * Base fragment for the data stream pages. It inflates the subclass layout and creates a Handler
 * on the creating thread's looper. It also offers helpers that start or stop streaming through
 * streamActivity, report the visible list range, and open the zoom page through activity. Neither
 * activity field is assigned here. Each helper returns without acting when the field it uses is
 * null. onDestroy clears pending handler work and drops the context references.
 */
package app.chart.config;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.draronex.appcore.diagnosis.UserInput;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Base for data stream pages. onCreateView runs initViews, then setupRecyclerView, then
 * setupListeners, then setupData, so listeners can rely on bound views and data setup can rely on
 * both.
 */
public abstract class DataStreamFragment extends Fragment {
    public Context context;
    public DataStreamActivity activity;
    public DataStreamActivity streamActivity;
    public View rootView = null;
    public View headerView;
    public ArrayList dataList;
    /**
     * Set on the fragment returned by showZoom, before applyZoom runs on it.
     */
    public boolean zoomFlag;
    public int index;
    public Handler handler;
    /**
     * Holds the blink animation most recently started by startBlink.
     */
    public AlphaAnimation animation;

    /**
     * Layout resource that onCreateView inflates as rootView.
     */
    public abstract int getLayoutId2();

    @Override
    public final void onAttach(Context ctx) {
        super.onAttach(ctx);
        context = ctx;

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId2(), container, false);
        // A fresh Handler for each view creation; onDestroy empties its queue.
        handler =new Handler();
        initViews();
        setupRecyclerView();
        setupListeners();
        setupData();
        return rootView;
    }

    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // A null token removes every pending callback and message, so queued work cannot run
            // after the fragment is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        handler =null;
        streamActivity = null;
        context = null;
    }



    public final View findViewById(int viewId) {
        // Returns null until onCreateView has set rootView, so initViews is the earliest point at
        // which lookups succeed.
        return this.rootView == null ? null : this.rootView.findViewById(viewId);
    }

    public void setupListeners() {
    }

    public abstract void initViews();

    /** Sets up the page's list view once its views are bound; runs before setupListeners. */
    public void setupRecyclerView() {
    }

    public void setupData() {
    }

    public abstract void handleMessage(CDSMessage result);

    public void onRefresh() {
    }

    public void onPageChanged() {
    }

    public void onDataUpdated() {
    }

    public void applyZoom(int param) {
    }


    public void onHide() {
    }

    @Override
    public final void onStop() {
        super.onStop();
        onHide();
    }

    public final void startBlink(View view) {
        if (view == null) return;
        // Clearing first keeps repeated calls from stacking animations on the view.
        view.clearAnimation();
        // Fades alpha from 1 down to 0.3 over one second and repeats until clearAnimation is
        // called, as toggleStream does on stop.
        animation = new AlphaAnimation((float) 1, (float) 0.3);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(animation);
    }

    public final void toggleStream(View v) {
        if (streamActivity == null) return;
        if (streamActivity.connected) {
            // Without appCore, connected stays true, yet the stop toast still shows and the blink
            // is cleared.
            if (streamActivity.appCore != null) {
                streamActivity.appCore.diagnosisRunner.stop();
                streamActivity.connected = false;
            }
            Toast.makeText(getContext(), getResources().getString(2131756020), Toast.LENGTH_SHORT).show();
            if (v != null) {
                v.clearAnimation();
            }
        } else {
            final boolean started;
            if (streamActivity.appCore == null) {
                started = false;
            } else {
                started = streamActivity.appCore.diagnosisRunner.start();
                // connected takes start's result, so a failed start leaves it false and skips the
                // toast and the blink.
                streamActivity.connected = started;
            }
            if (started) {
                Toast.makeText(getContext(), getResources().getString(2131756021), Toast.LENGTH_SHORT).show();
                startBlink(v);
            }
        }
    }

    public final void sendRange(int start, int end) {
        UserInput userInput = new UserInput(new String[]{start + "", end + ""}, -2);
        if (activity != null) {
            activity.sendUserInput(userInput);
        }
    }

    public final void logVisibleRange(ListView listView) {
        // Adapter positions of the first and last rows on screen, sent on as the start and end of
        // the range.
        int start = listView.getFirstVisiblePosition();
        int end = listView.getLastVisiblePosition();
        Log.d("AC", "mFirstVisiblePosition=" + start + " mLastVisiblePosition=" + end);
        sendRange(start, end);
    }

    public final void showZoom(ArrayList dataList, CDSMessage.CDSItem item, int index, boolean zoomFlag) {
        // Wraps the single item in a new message flagged showMode, which is the payload for the
        // zoom page switch.
        CDSMessage data = new CDSMessage();
        data.showMode = true;
        data.items = new CDSMessage.CDSItem[1];
        data.items[0] = item;
        if (activity != null) {
            DataStreamFragment zoom = activity.switchPage(ShowMode.SHOW_ZOOM, data, dataList);
            zoom.zoomFlag = zoomFlag;
            zoom.applyZoom(index);
        }
    }
    /**
     * Maps each item's pgId to its list position, rebuilt by buildIndex.
     */
    public final HashMap indexByPgId = new HashMap<>();
    /** Rebuild {@link #indexByPgId} from a list snapshot. */
    public final void buildIndex(ArrayList list) {
        // Cleared first so that keys from an older snapshot do not survive. If a pgId appears
        // twice, the later position wins. Every element must be a CDSItem, or the cast throws.
        indexByPgId.clear();
        for (int i = 0; i < list.size(); i++) {
            indexByPgId.put(((CDSMessage.CDSItem) list.get(i)).pgId, i);
        }
    }
    // Matches an unsigned decimal number.

    public final Pattern NUMBER_PATTERN = Pattern.compile("[0-9]*\\.?[0-9]+");

}
