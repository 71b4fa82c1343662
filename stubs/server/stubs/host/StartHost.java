package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.draronex.diagnostic.dpack.DiagnosticPackageService;
import com.draronex.diagnostic.framework.MetaDataReader;
import com.draronex.settings.ApplicationProfileStore;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.SettingsStore;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import stubs.cloud.CloudStandIn;
import stubs.vci.VciStandIn;

/**
 * The start host: this machine has no Android device, so the app runs under Robolectric as a device would
 * start it, DiagnosticApplication first, then the launcher activity from the launcher intent, with the
 * stand-ins of stubs/ (the cloud and the VCI on 127.0.0.1, the in-app binder services bound as the system would
 * bind them). It prints what the app shows (texts, dialogs, toasts, the page the WebView loads) and the events
 * that the app sends to the web UI. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Set<String> shown = new HashSet<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        CloudStandIn cloud = new CloudStandIn().start();
        VciStandIn vci = new VciStandIn();
        vci.start();
        try {
            pointAt(app, cloud, vci);
            // a device of the family that shows the privacy agreement first (package suffix SMARTBT)
            Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).packageName =
                    app.getPackageName() + ".smartbt";
            // the in-app binder service that the app binds (by action), bound as the system binds it
            bind(app, "draronex.service.action.DIAGNOSTIC_PACKAGE", DiagnosticPackageService.class);
            // the network is up: the system's connectivity broadcast
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("launcher intent: " + launcher);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
            MainActivity activity = controller.get();
            boolean registered = false;
            for (int i = 0; i < 40; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                show(activity);
                acceptPrivacy();
                DiagnosticApplicationPlugin plugin = DiagnosticApplicationPlugin.instance;
                if (!registered && plugin != null && plugin.webView != null) {
                    // what the web UI does on "deviceready": it registers for the app's events
                    registered = true;
                    System.out.println("web UI: registerEvent, getDiagPath");
                    plugin.execute("registerEvent", new JSONArray(), new Printer(plugin, "event to the web UI"));
                    plugin.execute("getDiagPath", new JSONArray(), new Printer(plugin, "getDiagPath"));
                }
                Thread.sleep(100);
            }
            System.out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
            for (CloudStandIn.Received request : cloud.allReceived()) {
                System.out.println("cloud stand-in received: " + request.name);
            }
            System.out.println("VCI stand-in received: " + vci.requests);
        } finally {
            vci.stop();
            cloud.stop();
        }
    }

    /** The settings that name the servers point at the stand-ins (standins.md). */
    private static void pointAt(Application app, CloudStandIn cloud, VciStandIn vci) {
        MetaDataReader.metaDataCache.put("CLDRK", cloud.publicKeyBase64());
        ModelProfile profile = SettingsStore.getInstance(app).getModelProfile();
        profile.setCloudPadServiceUri(cloud.padServiceUri());
        profile.setCloudUpgradeServiceUri(cloud.upgradeServiceUri());
        profile.setCloudCheckUIUri(cloud.restUri());
        profile.setVciCheckingVerUri(cloud.restUri());
        profile.setCloudResRequestUri(cloud.restUri());
        profile.setEmailSendUri(cloud.restUri());
        profile.setCloudLogServiceUri(cloud.restUri());
        profile.setCloudOSSUploadBaseUri(cloud.ossUri());
        profile.setCloudBraleViaBaseUri(cloud.filesUri());
        profile.setCustomSerialPort(vci.address());
        ModelProfile.setVinDatabaseUri(cloud.restUri());
        // the device's model profile, as the factory provisions it: its product number, a VCI on a serial
        // port (the stand-in's address above), no BLE VCI, no VCI model download
        profile.setProdMacro(1);
        profile.setBleVCI(false);
        profile.setDownloadVciModel(false);
        ApplicationProfileStore.saveApplicationProfile(SettingsStore.getInstance(app).getProfile());
        System.out.println("cloud stand-in: " + cloud.baseUrl() + ", VCI stand-in: " + vci.address());
    }

    private static void bind(Application app, String action, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        Service service = Robolectric.setupService(serviceClass);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /** The user reads the privacy agreement and taps "agree". */
    private void acceptPrivacy() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View agree = dialog.isShowing() ? dialog.findViewById(com.peldatix.R.id.policy_notice_tv1) : null;
            if (agree != null && agree.isShown()) {
                System.out.println("user: taps \"" + ((TextView) agree).getText() + "\"");
                agree.performClick();
            }
        }
    }

    private void show(Activity activity) {
        print(activity.getWindow().getDecorView(), "activity");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                print(dialog.getWindow().getDecorView(), "dialog");
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            once("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void print(View view, String where) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            String url = Shadows.shadowOf((WebView) view).getLastLoadedUrl();
            if (url != null) {
                once(where + " web page: " + url);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            once(where + " text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), where);
            }
        }
    }

    private void once(String line) {
        if (shown.add(line)) {
            System.out.println(line);
        }
    }

    /** The web UI's event callback: prints each event that the app sends. */
    private static final class Printer extends CallbackContext {
        private final String name;

        Printer(DiagnosticApplicationPlugin plugin, String name) {
            super(name, plugin.webView);
            this.name = name;
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            System.out.println(name + ": " + (result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                    ? result.getStrMessage() : result.getMessage()));
        }
    }
}
