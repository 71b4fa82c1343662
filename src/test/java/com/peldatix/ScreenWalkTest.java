package com.peldatix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.draronex.diagnostic.ServiceBinding;
import com.draronex.diagnostic.dpack.DiagnosticPackageService;
import com.draronex.settings.ApplicationProfileStore;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import app.AppStatics;
import app.cds.CdsFragment;
import app.cds.DataStreamDetailFragment;
import app.cds.DataStreamFragment;
import app.cds.DataStreamListFragment;
import app.chart.config.ShowMode;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import app.diagnosis.storage.DiagnosisPaths;

/**
 * The app on a phone of 360 x 740 dp, followed by touch from the launcher: each control that the code uses on the
 * way must have a size, lie on the screen and take a finger's tap at its centre.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {

    private final List<ActivityController<?>> started = new ArrayList<>();
    private final stubs.vci.VciStandIn vci = new stubs.vci.VciStandIn();

    @After
    public void tearDown() {
        vci.stop();
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        if (DiagnosticApplicationPlugin.applicationContext != null) {
            DiagnosticApplicationPlugin.applicationContext.stopServices();
        }
        ShadowDialog.reset();
        AppStatics.reset();
    }

    @Test
    public void everyControlOnTheWayFromTheLauncherIsOnTheScreenAndTakesATap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a device of the family that shows the privacy agreement first, with a package that shows live data pages
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).packageName =
                app.getPackageName() + ".smartbt";
        vci.start();
        installLiveDataPackage(app);
        // the in-app package service, bound as the system binds it
        ServiceBinding.register(DiagnosticPackageService.class, "draronex.service.action.DIAGNOSTIC_PACKAGE");
        MainActivity main = start(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle(() -> latestDialog(R.id.policy_notice_tv1));

        // the agreement: its link opens the agreement page, whose close button returns; Agree starts the app
        Dialog agreement = latestDialog(R.id.policy_notice_tv1);
        tapLink(agreement.findViewById(R.id.policy_notice_tv));
        Dialog policy = settle(() -> latestDialog(R.id.policy_close));
        visible(policy.findViewById(R.id.policy_title));
        tap(policy.findViewById(R.id.policy_close));
        visible(agreement.findViewById(R.id.policy_notice_tv2));
        tap(agreement.findViewById(R.id.policy_notice_tv1));
        DiagnosticApplicationPlugin plugin = settle(() -> DiagnosticApplicationPlugin.instance == null
                || DiagnosticApplicationPlugin.instance.webView == null ? null : DiagnosticApplicationPlugin.instance);

        // the web UI's barcode button: the scan screen
        ui(plugin, "startBarcodeScan", "[]");
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        visible(start(activityClass(scan), scan).findViewById(R.id.zxl_capture_root));

        // the web UI's menu: the package's live data pages open the data-stream screen
        List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();
        plugin.execute("registerEvent", new JSONArray(), new CallbackContext("events", plugin.webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                events.add(String.valueOf(result.getMessage()));
            }
        });
        // the web UI's VIN button: the VIN scan connects the VCI, whose answers pace the live data
        vci.vin = "VF1TEST0000000001";
        ui(plugin, "scanVin", "[]");
        settle(() -> events.stream().filter(e -> e.contains("VF1TEST0000000001")).findFirst().orElse(null));
        settle(() -> DiagnosticApplicationPlugin.applicationContext.diagnosisRunner.diagnosisState.finished.get() ? true : null);
        ui(plugin, "addMenuPath", "['DEMO', 'Demo vehicle', 0, []]");
        settle(() -> events.stream().filter(e -> e.contains("Live data pages")).findFirst().orElse(null));
        ui(plugin, "diagnosticSelectList", "[{key:3}]");
        Intent pages = settle(() -> next(app, DataStreamActivity.class));
        DataStreamActivity stream = start(DataStreamActivity.class, pages);
        DataStreamFragment defaultPage = (DataStreamFragment) stream.pageMap.get(ShowMode.SHOW_DEFAULT);
        settle(() -> defaultPage.listView.getChildCount() == 2 ? true : null);

        // the search bar and its list of the checked channels
        tap(stream.findViewById(2131296346));
        visible(stream.findViewById(2131296391));
        tap(stream.findViewById(2131296437));
        // the default page: two channels checked in their rows, then shown on the select page
        visible(stream.findViewById(2131296334), defaultPage.findViewById(R.id.btn_select), defaultPage.findViewById(R.id.btn_clear));
        tap(defaultPage.listView.getChildAt(0).findViewById(R.id.track_checkbox));
        tap(settle(() -> defaultPage.listView.getChildAt(1)).findViewById(R.id.track_checkbox));
        tap(defaultPage.findViewById(R.id.btn_zoom));
        DataStreamListFragment selectPage = (DataStreamListFragment) stream.pageMap.get(ShowMode.SHOW_SELECT);
        settle(() -> stream.currentPage == selectPage && selectPage.recyclerView.getChildCount() == 2 ? true : null);
        visible(selectPage.findViewById(R.id.btn_switch_view), selectPage.findViewById(R.id.button_freeze_datastream),
                selectPage.findViewById(R.id.image_start_stop), selectPage.findViewById(R.id.image_refresh_datastream));

        // the line page of the checked channels, and back
        tap(selectPage.findViewById(R.id.image_graph_datastream));
        CdsFragment linePage = (CdsFragment) stream.pageMap.get(ShowMode.SHOW_LINE);
        visible(linePage.findViewById(R.id.combineView), linePage.findViewById(R.id.btncdslist));
        tap(linePage.findViewById(R.id.flexpand));
        tap(stream.findViewById(2131296334));
        // a row's chart panel and the zoom page of its channel, with its limits dialog
        tap(settle(() -> stream.currentPage == selectPage ? selectPage.recyclerView.getChildAt(0) : null)
                .findViewById(R.id.ds_zoom_button));
        tap(settle(() -> selectPage.recyclerView.getChildAt(0).findViewById(R.id.ds_zoom_normal_button)));
        DataStreamDetailFragment zoomPage = (DataStreamDetailFragment) stream.pageMap.get(ShowMode.SHOW_ZOOM);
        settle(() -> stream.currentPage == zoomPage ? true : null);
        visible(zoomPage.findViewById(R.id.text_data_name), zoomPage.findViewById(R.id.text_data_value), zoomPage.findViewById(R.id.best_chart_view));
        tap(zoomPage.findViewById(R.id.image_edit_clip));
        tap(latestDialog(R.id.range_cancel).findViewById(R.id.range_cancel));
        tap(zoomPage.findViewById(R.id.image_param_detail_img));

        // a recording of the select page, saved and opened on the trace screen
        settle(() -> stream.currentPage == selectPage ? true : null);
        tap(selectPage.findViewById(R.id.image_record_datastream));
        tap(selectPage.findViewById(R.id.image_record_datastream));
        tap(latestDialog(R.id.btn_confirm).findViewById(R.id.btn_confirm));
        Dialog name = settle(() -> latestDialog(R.id.name_save));
        visible(name.findViewById(R.id.et_name));
        tap(name.findViewById(R.id.dialog_ok));
        Intent trace = settle(() -> next(app, CSVDataTraceActivity.class));
        CSVDataTraceActivity traceScreen = start(CSVDataTraceActivity.class, trace);
        settle(() -> traceScreen.firstRecycler.getChildCount() > 0 ? true : null);
        visible(traceScreen.findViewById(R.id.title), traceScreen.findViewById(R.id.value));
        tap(traceScreen.findViewById(R.id.back_btn));
        tap(traceScreen.findViewById(R.id.trace_close_tv));
        tap(latestDialog(R.id.btn_cancel).findViewById(R.id.btn_cancel));
    }

    /** The next activity of this class that the app started. */
    private static Intent next(Application app, Class<?> type) {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** The sample package of the engine stand-in, whose fourth menu item shows live data in pages. */
    private void installLiveDataPackage(Application app) throws Exception {
        File version = new File(DiagnosisPaths.vehiclesDir(app), "DEMO/V1.00");
        assertTrue(version.mkdirs());
        Files.write(new File(version.getParentFile(), "en.cfg").toPath(), "Demo vehicle".getBytes(StandardCharsets.UTF_8));
        String screens = new String(Files.readAllBytes(Paths.get("stubs/engine/screens.txt")), StandardCharsets.UTF_8)
                .replace("item Enter mileage\n", "item Enter mileage\nitem Live data pages\n")
                .replace("on 2 mileage\n", "on 2 mileage\non 3 pages\n")
                + "\nscreen pages\ntype 10\ntitle Live data pages\nstate 1\ncount 2\nblk 0001\nstr Battery voltage\n"
                + "str ${VOLTAGE}\nstr mV\nstr\nblk 0002\nstr Engine speed\nstr 850\nstr rpm\nstr\nstr\nstr\nstr\n"
                + "on cont pages\non esc menu\n";
        Files.write(new File(version, "screens.txt").toPath(), screens.getBytes(StandardCharsets.UTF_8));
        assertTrue(new File(version, "libscan_r27d.so").createNewFile());
        // the model profile that a device has from its vendor, with the app's own data-stream screen
        com.draronex.settings.ApplicationProfile stored = AppStatics.vendorProfile(app);
        stored.getModelProfile().setSupportNativeStream(true);
        stored.getModelProfile().setCustomSerialPort(vci.address());
        stored.getModelProfile().setChanged(true);
        assertTrue(ApplicationProfileStore.saveApplicationProfile(stored));
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private static void ui(DiagnosticApplicationPlugin plugin, String action, String args) throws Exception {
        plugin.execute(action, new JSONArray(args), new CallbackContext(action, plugin.webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
            }
        });
    }

    /** Runs the app until the supplier gives something, for at most ten seconds. */
    private static <T> T settle(Supplier<T> until) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            T value = until.get();
            if (value != null) {
                return value;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        throw new AssertionError("not reached in 10 s");
    }

    private static Dialog latestDialog(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException noName) {
            return view.toString();
        }
    }

    /** Each view is shown, has a size and lies whole inside its window and on the screen. */
    private static void visible(View... views) {
        for (View view : views) {
            assertNotNull(view);
            assertTrue(name(view) + " is not shown", view.isShown());
            assertTrue(name(view) + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            View root = view.getRootView();
            int width = view.getResources().getDisplayMetrics().widthPixels;
            int height = view.getResources().getDisplayMetrics().heightPixels;
            assertTrue(name(view) + " is off the screen", at[0] >= 0 && at[1] >= 0
                    && at[0] + view.getWidth() <= Math.min(root.getWidth(), width)
                    && at[1] + view.getHeight() <= Math.min(root.getHeight(), height));
        }
    }

    /** A finger's tap at the view's centre, through its window; fails when another view takes it. */
    private static void tap(View view) {
        visible(view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        touch(view, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A tap on the first link of a text. */
    private static void tapLink(TextView text) {
        visible(text);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan link = spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0];
        int offset = spanned.getSpanStart(link) + 1;
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        int[] at = new int[2];
        text.getLocationInWindow(at);
        touch(text, at[0] + text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 2,
                at[1] + text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f);
    }

    private static void touch(View view, float x, float y) {
        boolean[] reached = {false};
        Object info = ReflectionHelpers.getField(view, "mListenerInfo");
        View.OnTouchListener own = info == null ? null : ReflectionHelpers.getField(info, "mOnTouchListener");
        view.setOnTouchListener((v, event) -> {
            reached[0] = true;
            return own != null && own.onTouch(v, event);
        });
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.getRootView().dispatchTouchEvent(down);
        view.getRootView().dispatchTouchEvent(up);
        view.setOnTouchListener(own);
        assertTrue(name(view) + " does not take a tap at its centre", reached[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
