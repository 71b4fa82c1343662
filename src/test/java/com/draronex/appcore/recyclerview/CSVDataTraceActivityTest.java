package com.draronex.appcore.recyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.recyclerview.csv.CsvItemBean;
import com.draronex.appcore.widgetview.ChartLineView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.datastream2.ItemViewHolder;
import app.touch.PointerState;
import app.AppStatics;

/** The CSV trace screen opened on a recording, as the data-stream page's "open" does. */
@RunWith(RobolectricTestRunner.class)
public class CSVDataTraceActivityTest {

    private ActivityController<CSVDataTraceActivity> controller;

    @After
    public void tearDown() {
        DataStreamActivity.currentSerial = "";
        if (controller != null) {
            controller.pause().stop().destroy();
        }

        AppStatics.reset();
    }

    private CSVDataTraceActivity open(String path, boolean preview) {
        Application app = RuntimeEnvironment.getApplication();
        CSVDataTraceActivity.launchPreview(path, preview);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CSVDataTraceActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(CSVDataTraceActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static ItemViewHolder bind(CSVDataTraceActivity activity, app.datastream2.ListAdapter adapter, int position) {
        ItemViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void recordedCsvShowsOneChartPerChannel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long stamp = 1700000000000L;
        File csv = new File(app.getFilesDir(), "csv_records/Demo_" + stamp + ".csv");
        csv.getParentFile().mkdirs();
        // the layout CsvRecorder writes: names, units, then one row of values per frame
        try (FileWriter writer = new FileWriter(csv)) {
            writer.write("Time,Speed,RPM,\nms,km/h,rpm,\n250,12,800,\n500,14.5,N/A,\n");
        }

        CSVDataTraceActivity activity = open(csv.getAbsolutePath(), false);

        assertEquals(2, activity.items.size());
        CsvItemBean speed = activity.items.get(0);
        assertEquals("Speed", speed.name);
        assertEquals("km/h", speed.unit);
        assertEquals(2, speed.xPoints.size());
        assertEquals(500L, speed.xPoints.get(1).timestamp);
        assertEquals(14.5f, speed.xPoints.get(1).value, 0.001f);
        // a value that is no number is drawn as 0
        assertEquals(0f, activity.items.get(1).xPoints.get(1).value, 0.001f);
        assertEquals(View.VISIBLE, activity.firstRecycler.getVisibility());
        assertEquals(2, activity.firstAdapter.getItemCount());
        String title = "Demo_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(stamp));
        assertEquals(title, activity.titleText.getText().toString());

        // the chart row of a channel and its value row
        ItemViewHolder chart = bind(activity, activity.firstAdapter, 1);
        ChartLineView line = (ChartLineView) chart.findViewCached(com.draronex.appcore.R.id.csv_chart);
        assertEquals(2, line.points.size());
        assertTrue(((TextView) chart.findViewCached(com.draronex.appcore.R.id.tv_csv_title)).getText().toString().startsWith("RPM"));
        ItemViewHolder value = bind(activity, activity.secondAdapter, 0);
        assertEquals("Speed", ((TextView) value.findViewCached(com.draronex.appcore.R.id.tv_item_name)).getText().toString());
        assertEquals("12.0", ((TextView) value.findViewCached(com.draronex.appcore.R.id.tv_item_value)).getText().toString());
    }

    @Test
    public void missingFileShowsNoDataAndAPreviewAsksBeforeClosing() {
        Application app = RuntimeEnvironment.getApplication();
        CSVDataTraceActivity.launchPreview("", true);
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        String path = new File(app.getFilesDir(), "csv_records/none_1.csv").getAbsolutePath();
        CSVDataTraceActivity activity = open(path, true);
        assertEquals(path, DataStreamActivity.currentSerial);
        assertEquals(0, activity.items.size());
        assertEquals("0", activity.valueText.getText().toString());
        assertEquals(View.GONE, activity.firstRecycler.getVisibility());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aChannelWhoseValueStaysTheSameIsDrawnAsAFlatLineOnTheAxis() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File csv = new File(app.getFilesDir(), "csv_records/Idle_1700000000000.csv");
        csv.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(csv)) {
            writer.write("Time,RPM,\nms,rpm,\n250,800,\n500,800,\n750,800,\n");
        }
        CSVDataTraceActivity activity = open(csv.getAbsolutePath(), false);

        ChartLineView line = (ChartLineView) bind(activity, activity.firstAdapter, 0).findViewCached(com.draronex.appcore.R.id.csv_chart);
        line.measure(View.MeasureSpec.makeMeasureSpec(510, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        line.layout(0, 0, 510, 400);
        line.draw(new Canvas(Bitmap.createBitmap(510, 400, Bitmap.Config.ARGB_8888)));
        assertEquals(3, line.pointMap.size());
        for (Object state : line.pointMap.values()) {
            assertEquals(line.plotHeight + line.topPadding, ((PointerState) state).point.y, 0.01f);
        }
    }
}
