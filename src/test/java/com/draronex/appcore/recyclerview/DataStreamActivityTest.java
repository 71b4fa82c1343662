package com.draronex.appcore.recyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.draronex.appcore.R;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.appcore.diagnosis.CdsProcessor2;
import com.draronex.appcore.diagnosis.DiagnosisController;
import com.peldatix.DiagnosticApplication;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.cds.CdsFragment;
import app.cds.DataStreamDetailFragment;
import app.cds.DataStreamFragment;
import app.cds.DataStreamListFragment;
import app.datastream2.ItemViewHolder;
import app.dialog.ActivityState;
import app.dialog.CdsMessageWorker;
import app.stats.ChannelStats;
import app.dialog.QueueHolder;
import app.AppStatics;

/**
 * The data-stream screen fed as the engine's CDS processor feeds it: pages go into the shared
 * worker's queue, the page requests go back to the processor as UserInput.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStreamActivityTest {

    private CdsProcessor2 engine;
    private ActivityController<DataStreamActivity> controller;
    private DataStreamActivity activity;

    @Before
    public void setUp() {
        AppStatics.reset();
        // the processor in native-stream mode, with the window state its onStart gives it
        engine = new CdsProcessor2(new DiagnosisController(), 7);
        engine.mode = 1;
        engine.windowStart = new AtomicInteger(0);
        engine.windowEnd = new AtomicInteger(0);
        engine.forcedIndex = new AtomicInteger(-1);
        engine.firstPage = new AtomicBoolean(true);
        QueueHolder.queueWorker.dialog = engine;
        controller = Robolectric.buildActivity(DataStreamActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        CdsMessageWorker worker = QueueHolder.queueWorker;
        Thread thread = worker.workerThread;
        worker.workerThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        controller.pause().stop().destroy();
        worker.activity = null;
        worker.dialog = null;
        worker.pendingMessages.clear();
        AppStatics.reset();
    }

    private static CDSMessage.CDSItem item(long pgId, String name, String value, String unit) {
        CDSMessage.CDSItem item = new CDSMessage.CDSItem();
        item.pgId = pgId;
        item.hexid = "0x" + pgId;
        item.id = String.valueOf(pgId);
        item.name = name;
        item.value = value;
        item.unit = unit;
        return item;
    }

    private static CDSMessage page(boolean showMode, CDSMessage.CDSItem... items) {
        CDSMessage message = new CDSMessage();
        message.title = "Live data";
        message.showMode = showMode;
        message.items = items;
        message.winRightIndex = items.length - 1;
        return message;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Queues a page as CdsProcessor2.publish does and runs the UI until it is shown. */
    private void feed(CDSMessage message, BooleanSupplier shown) throws InterruptedException {
        QueueHolder.queueWorker.pendingMessages.add(message);
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (shown.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("page not shown");
    }

    private String boundText(app.datastream2.ListAdapter adapter, int position, int id) {
        FrameLayout parent = new FrameLayout(activity);
        ItemViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.findViewCached(id)).getText().toString();
    }

    @Test
    public void livePagesGoThroughDefaultSelectLineAndZoom() throws Exception {
        DataStreamFragment defaultPage = (DataStreamFragment) activity.pageMap.get(app.chart.config.ShowMode.SHOW_DEFAULT);
        assertTrue(activity.currentPage == defaultPage);

        // the first page of the channel list
        feed(page(true, item(1, "Speed", "12", "km/h"), item(2, "RPM", "800", "rpm"), item(3, "Coolant", "90", "C")),
                () -> defaultPage.items.size() == 3);
        View row = defaultPage.adapter.getView(1, null, defaultPage.listView);
        assertEquals("2:RPM", ((TextView) row.findViewById(2131296614)).getText().toString());
        assertEquals("800", ((TextView) row.findViewById(2131296620)).getText().toString());
        assertEquals("/3", defaultPage.totalText.getText().toString());
        // the page asked the processor for the rows it shows
        assertEquals(0, engine.windowStart.get());
        assertEquals(2, engine.windowEnd.get());
        assertTrue(activity.selectedItems.contains("Speed(km/h)"));

        // a value update changes the row in place
        feed(page(false, item(2, "RPM", "950", "rpm")), () -> "950".equals(defaultPage.items.get(1).value));

        // two channels picked and sent to the engine as key 128
        defaultPage.adapter.checkedStates.put(0, true);
        defaultPage.adapter.checkedStates.put(2, true);
        activity.findViewById(R.id.btn_zoom).performClick();
        assertEquals(128, engine.currentSelection.key);
        assertEquals("0,2", String.join(",", engine.currentSelection.values));

        // the engine answers with the picked channels: the select page shows them
        DataStreamListFragment selectPage = (DataStreamListFragment) activity.pageMap.get(app.chart.config.ShowMode.SHOW_SELECT);
        feed(page(true, item(1, "Speed", "14", "km/h"), item(3, "Coolant", "91", "C")),
                () -> activity.currentPage == selectPage && selectPage.items.size() == 2);
        idle();
        assertTrue(selectPage.isVisible());
        assertEquals("2:Coolant", boundText(selectPage.adapter, 1, R.id.ds_name_text));
        assertEquals("91", boundText(selectPage.adapter, 1, R.id.ds_value_text));
        feed(page(false, item(3, "Coolant", "93", "C")),
                () -> "93".equals(((CDSMessage.CDSItem) selectPage.items.get(1)).value));

        // the graph button opens the line chart page with both channels
        selectPage.findViewById(R.id.image_graph_datastream).performClick();
        idle();
        CdsFragment linePage = (CdsFragment) activity.currentPage;
        assertTrue(linePage.isVisible());
        assertEquals(2, linePage.items.size());
        feed(page(false, item(1, "Speed", "20", "km/h")), () -> "20".equals(linePage.items.get(0).value));

        // back to the select page, and a row's zoom button opens the zoom page of that channel
        activity.findViewById(2131296334).performClick();
        idle();
        assertTrue(activity.currentPage == selectPage);
        FrameLayout parent = new FrameLayout(activity);
        ItemViewHolder holder = selectPage.adapter.onCreateViewHolder(parent, selectPage.adapter.getItemViewType(0));
        selectPage.adapter.onBindViewHolder(holder, 0);
        holder.findViewCached(R.id.ds_zoom_normal_button).performClick();
        idle();
        DataStreamDetailFragment zoomPage = (DataStreamDetailFragment) activity.currentPage;
        assertTrue(zoomPage.isVisible());
        assertEquals("Speed", zoomPage.nameText.getText().toString());
        feed(page(false, item(1, "Speed", "33", "km/h")), () -> "33".equals(zoomPage.valueText.getText().toString()));
    }

    /** The positions that the adapter reports changed from now on. */
    private static java.util.Set<Integer> changedRows(androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter) {
        java.util.Set<Integer> rows = new java.util.TreeSet<>();
        adapter.registerAdapterDataObserver(new androidx.recyclerview.widget.RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                for (int i = positionStart; i < positionStart + itemCount; i++) {
                    rows.add(i);
                }
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                onItemRangeChanged(positionStart, itemCount);
            }
        });
        return rows;
    }

    @Test
    public void aBatchOfValuesRefreshesTheRowsItChangesOnTheSelectAndLinePages() throws Exception {
        DataStreamFragment defaultPage = (DataStreamFragment) activity.pageMap.get(app.chart.config.ShowMode.SHOW_DEFAULT);
        feed(page(true, item(1, "Speed", "12", "km/h"), item(2, "RPM", "800", "rpm"), item(3, "Coolant", "90", "C")),
                () -> defaultPage.items.size() == 3);
        for (int i = 0; i < 3; i++) {
            defaultPage.adapter.checkedStates.put(i, true);
        }
        activity.findViewById(R.id.btn_zoom).performClick();
        DataStreamListFragment selectPage = (DataStreamListFragment) activity.pageMap.get(app.chart.config.ShowMode.SHOW_SELECT);
        feed(page(true, item(1, "Speed", "14", "km/h"), item(2, "RPM", "800", "rpm"), item(3, "Coolant", "91", "C")),
                () -> activity.currentPage == selectPage && selectPage.items.size() == 3);
        idle();

        // the second and third channels change: their rows, 1 and 2, are refreshed
        java.util.Set<Integer> selectRows = changedRows(selectPage.adapter);
        feed(page(false, item(2, "RPM", "950", "rpm"), item(3, "Coolant", "93", "C")),
                () -> "93".equals(((CDSMessage.CDSItem) selectPage.items.get(2)).value));
        assertTrue(selectRows.toString(), selectRows.containsAll(java.util.Arrays.asList(1, 2)));

        // the line page: a batch of all three channels refreshes rows 0 to 2
        selectPage.findViewById(R.id.image_graph_datastream).performClick();
        idle();
        CdsFragment linePage = (CdsFragment) activity.currentPage;
        java.util.Set<Integer> lineRows = changedRows(linePage.listAdapter);
        feed(page(false, item(1, "Speed", "20", "km/h"), item(2, "RPM", "990", "rpm"), item(3, "Coolant", "95", "C")),
                () -> "95".equals(linePage.items.get(2).value));
        assertTrue(lineRows.toString(), lineRows.containsAll(java.util.Arrays.asList(0, 1, 2)));
    }

    @Test
    public void theZoomPageShowsOnlyValuesOutsideTheChannelsLimitsInTheErrorColour() throws Exception {
        DataStreamListFragment selectPage = selectPage(item(2, "RPM", "800", "rpm"));
        ItemViewHolder holder = selectPage.adapter.onCreateViewHolder(new FrameLayout(activity), selectPage.adapter.getItemViewType(0));
        selectPage.adapter.onBindViewHolder(holder, 0);
        holder.findViewCached(R.id.ds_zoom_normal_button).performClick();
        idle();
        DataStreamDetailFragment zoomPage = (DataStreamDetailFragment) activity.currentPage;
        feed(page(false, item(1, "Speed", "30", "km/h")), () -> "30".equals(zoomPage.valueText.getText().toString()));

        // limits 0 to 100 for the channel, as the range dialog confirms them (max, min)
        zoomPage.onRangeConfirmed("100", "0");
        int error = activity.getResources().getColor(R.color.error);
        feed(page(false, item(1, "Speed", "33", "km/h")), () -> "33".equals(zoomPage.valueText.getText().toString()));
        assertNotEquals(error, zoomPage.valueText.getCurrentTextColor());
        feed(page(false, item(1, "Speed", "150", "km/h")), () -> "150".equals(zoomPage.valueText.getText().toString()));
        assertEquals(error, zoomPage.valueText.getCurrentTextColor());
    }

    /** The select page of two checked channels, Speed and second, as the zoom button opens it. */
    private DataStreamListFragment selectPage(CDSMessage.CDSItem second) throws Exception {
        DataStreamFragment defaultPage = (DataStreamFragment) activity.pageMap.get(app.chart.config.ShowMode.SHOW_DEFAULT);
        feed(page(true, item(1, "Speed", "12", "km/h"), second), () -> defaultPage.items.size() == 2);
        defaultPage.adapter.checkedStates.put(0, true);
        defaultPage.adapter.checkedStates.put(1, true);
        activity.findViewById(R.id.btn_zoom).performClick();
        DataStreamListFragment selectPage = (DataStreamListFragment) activity.pageMap.get(app.chart.config.ShowMode.SHOW_SELECT);
        feed(page(true, item(1, "Speed", "14", "km/h"), second),
                () -> activity.currentPage == selectPage && selectPage.items.size() == 2);
        idle();
        return selectPage;
    }

    /** The centre colour of a placeholder image; fails when the view shows none or a see-through one. */
    private static int colour(android.graphics.drawable.Drawable image) {
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) image).getBitmap();
        int colour = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertEquals(0xff, colour >>> 24);
        return colour;
    }

    private ImageView zoomButton(DataStreamListFragment page, int position) {
        ItemViewHolder holder = page.adapter.onCreateViewHolder(new FrameLayout(activity), page.adapter.getItemViewType(position));
        page.adapter.onBindViewHolder(holder, position);
        return (ImageView) holder.findViewCached(R.id.ds_zoom_button);
    }

    @Test
    public void buttonsAndIconsShowEachStateInItsOwnColourAndImageButtonsAWord() throws Exception {
        DataStreamListFragment selectPage = selectPage(item(2, "State", "on", ""));

        // a row's zoom button: numeric and closed, text only, numeric and opened
        ImageView zoom = zoomButton(selectPage, 0);
        assertNotNull(zoom.getContentDescription());
        int closed = colour(zoom.getDrawable());
        int textOnly = colour(zoomButton(selectPage, 1).getDrawable());
        zoom.performClick();
        idle();
        int opened = colour(zoomButton(selectPage, 0).getDrawable());
        assertEquals(3, new java.util.HashSet<>(java.util.Arrays.asList(closed, textOnly, opened)).size());

        // the line page's expand button: details shown, then hidden
        selectPage.findViewById(R.id.image_graph_datastream).performClick();
        idle();
        CdsFragment linePage = (CdsFragment) activity.currentPage;
        assertNotNull(linePage.expandButton.getContentDescription());
        int shown = colour(linePage.expandButton.getBackground());
        linePage.expandButton.performClick();
        assertNotEquals(shown, colour(linePage.expandButton.getBackground()));

        // the zoom page: its back button, and the status icon of a numeric and of a text value
        activity.findViewById(2131296334).performClick();
        idle();
        ItemViewHolder holder = selectPage.adapter.onCreateViewHolder(new FrameLayout(activity), selectPage.adapter.getItemViewType(0));
        selectPage.adapter.onBindViewHolder(holder, 0);
        holder.findViewCached(R.id.ds_zoom_normal_button).performClick();
        idle();
        DataStreamDetailFragment zoomPage = (DataStreamDetailFragment) activity.currentPage;
        assertNotNull(zoomPage.prevButton.getContentDescription());
        colour(zoomPage.prevButton.getDrawable());
        feed(page(false, item(1, "Speed", "33", "km/h")), () -> "33".equals(zoomPage.valueText.getText().toString()));
        int warning = colour(zoomPage.statusIcon.getDrawable());
        feed(page(false, item(1, "Speed", "n/a", "km/h")), () -> "n/a".equals(zoomPage.valueText.getText().toString()));
        assertNotEquals(warning, colour(zoomPage.statusIcon.getDrawable()));
    }

    @Test
    public void channelRangesFollowTheValuesAndTextIsUnescaped() throws Exception {
        DataStreamFragment defaultPage = (DataStreamFragment) activity.pageMap.get(app.chart.config.ShowMode.SHOW_DEFAULT);
        feed(page(true, item(1, "Speed", "10", "km/h"), item(2, "State\\n\\\"A\\\"", "on\\toff", "")),
                () -> defaultPage.items.size() == 2);
        feed(page(false, item(1, "Speed", "20", "km/h")), () -> "20".equals(defaultPage.items.get(0).value));
        feed(page(false, item(1, "Speed", "5", "km/h")), () -> "5".equals(defaultPage.items.get(0).value));
        ChannelStats speed = (ChannelStats) activity.pageHistory.get("0x1");
        assertEquals(5f, speed.minValue, 0f);
        assertEquals(20f, speed.maxValue, 0f);
        // a value that is no number leaves the range as it was
        ChannelStats state = (ChannelStats) activity.pageHistory.get("0x2");
        assertFalse(state.hasMin || state.hasMax);
        assertEquals("State\nA", defaultPage.items.get(1).name);
        assertEquals("on\toff", defaultPage.items.get(1).value);
    }

    @Test
    public void backOnTheDefaultPageAsksTheEngineToLeaveAndItsExitClosesTheScreen() throws Exception {
        // a session runs: the data-stream screen sits on the app's core
        AppCore previous = AppCore.instance;
        AppCore core = new AppCore(((DiagnosticApplication) RuntimeEnvironment.getApplication()).settings);
        core.initialize();
        core.diagnosisRunner.controller.started.set(true);
        activity.appCore = core;
        try {
            DataStreamFragment defaultPage = (DataStreamFragment) activity.pageMap.get(app.chart.config.ShowMode.SHOW_DEFAULT);
            feed(page(true, item(1, "Speed", "12", "km/h")), () -> defaultPage.items.size() == 1);

            activity.onBackPressed();
            assertEquals(65532, engine.currentSelection.key);
            assertTrue(engine.pendingExit);
            assertTrue(engine.inDataStream);
            // a second press right after is dropped
            engine.pendingExit = false;
            activity.onBackPressed();
            assertFalse(engine.pendingExit);

            // the engine leaves the live data (CdsProcessor2.onStop): the screen closes and frees the worker
            ActivityState.markActivityDestroyed();
            idle();
            assertTrue(activity.isFinishing());
            assertNull(QueueHolder.queueWorker.activity);
            assertNull(QueueHolder.queueWorker.workerThread);
            assertTrue(activity.pageMap.isEmpty());
        } finally {
            core.diagnosisRunner.controller.started.set(false);
            core.stopServices();
            AppCore.instance = previous;
        }
    }

    @Test
    public void theRecordButtonRecordsTheLivePagesAndOpensTheSavedCsv() throws Exception {
        // a package runs; its CDS processor publishes native-stream pages to this screen
        AppCore previous = AppCore.instance;
        AppCore core = new AppCore(((DiagnosticApplication) RuntimeEnvironment.getApplication()).settings);
        core.initialize();
        DiagnosticRunner runner = core.diagnosisRunner;
        DiagnosticPackageInfo pkg = new DiagnosticPackageInfo();
        pkg.setApplicationId("DEMO");
        pkg.setText("Demo");
        pkg.setSelectedCulture("en-US");
        runner.diagnosisState.packageInfo = pkg;
        runner.diagnosisState.finished.set(false);
        runner.controller.started.set(true);
        CdsProcessor2 cds = QueueHolder.queueWorker.dialog;
        cds.onStart(10);
        cds.mode = 1;
        cds.supportNativeStream = true;
        activity.appCore = core;
        activity.userInput = cds;
        try {
            DataStreamFragment defaultPage = (DataStreamFragment) activity.pageMap.get(app.chart.config.ShowMode.SHOW_DEFAULT);
            DataStreamListFragment selectPage = (DataStreamListFragment) activity.pageMap.get(app.chart.config.ShowMode.SHOW_SELECT);
            publish(cds, page(true, item(1, "Speed", "12", "km/h"), item(2, "RPM", "800", "rpm")), () -> defaultPage.items.size() == 2);
            publish(cds, page(true, item(1, "Speed", "12", "km/h"), item(2, "RPM", "800", "rpm")), () -> selectPage.items.size() == 2);

            selectPage.findViewById(R.id.image_record_datastream).performClick();
            assertTrue(runner.diagnosisState.csvRecorder.isRunning());
            for (int i = 0; i < 3; i++) {
                String speed = String.valueOf(20 + i);
                publish(cds, page(false, item(1, "Speed", speed, "km/h"), item(2, "RPM", "900", "rpm")),
                        () -> speed.equals(((CDSMessage.CDSItem) selectPage.items.get(0)).value));
            }

            // a second tap asks where to save; "save and open" renames it and opens the trace screen
            selectPage.findViewById(R.id.image_record_datastream).performClick();
            selectPage.saveDialogHelper.view.findViewById(2131296333).performClick();
            assertTrue(selectPage.csvFile.getName().startsWith("Demo_"));
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(2131296352).performClick();
            android.content.Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (opened != null && opened.getStringExtra("csvFilePath") == null) {
                opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            assertNotNull(opened);
            java.util.List<String> lines = java.nio.file.Files.readAllLines(java.nio.file.Paths.get(opened.getStringExtra("csvFilePath")));
            assertEquals("Time,Speed,RPM,", lines.get(0));
            assertEquals("ms,km/h,rpm,", lines.get(1));
            assertTrue(lines.get(3), lines.get(3).endsWith(",22,900,"));
            assertTrue(opened.getBooleanExtra("previewEnter", false));
            assertFalse(selectPage.csvFile.exists());

            // a second recording saved with "save" only: renamed once, so one result toast
            selectPage.findViewById(R.id.image_record_datastream).performClick();
            publish(cds, page(false, item(1, "Speed", "30", "km/h"), item(2, "RPM", "900", "rpm")),
                    () -> "30".equals(((CDSMessage.CDSItem) selectPage.items.get(0)).value));
            selectPage.findViewById(R.id.image_record_datastream).performClick();
            selectPage.saveDialogHelper.view.findViewById(2131296333).performClick();
            int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(2131296541).performClick();
            assertEquals(1, org.robolectric.shadows.ShadowToast.shownToastCount() - toasts);
            assertFalse(selectPage.csvFile.exists());
        } finally {
            runner.controller.started.set(false);
            core.stopServices();
            AppCore.instance = previous;
        }
    }

    /** A page as CdsProcessor2.publish hands it on, shown once the condition holds. */
    private void publish(CdsProcessor2 cds, CDSMessage message, BooleanSupplier shown) throws InterruptedException {
        cds.displayMessage = message;
        cds.publish(message);
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (shown.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("page not shown");
    }
}
