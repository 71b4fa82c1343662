/*
 * Hosts the Cordova web front end inside a full-screen launcher layout and passes native events to
 * it as JavascriptEvent objects through the application plugin: the back key, battery status, the
 * soft keyboard and relaunches from the home screen. On creation it keeps only the task-root
 * instance and applies the creation-stage patches. It then migrates log records, removes legacy
 * data directories and shows a start-page dialog over a splash animation, with a privacy-agreement
 * dialog first on some device kinds. loadMainPageBody later loads the newest UI bundle and hides
 * the start page. Exiting goes through finishEx, which tears down receivers and static caches and
 * then ends the process. The splash FrameAnimator is static, so one instance outlives an activity
 * and is rebound to the next one.
 */
package com.peldatix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.DiagnosticAppHelper;
import com.draronex.appcore.battery.BatteryStatus;
import com.draronex.appcore.log.AppLogsCollector;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.appcore.thirdservice.ScanCodeActivity;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.diagnostic.framework.ActivityStack;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.SettingsDispatcher;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStore;
import com.draronex.settings.ClientConfigManager;
import com.draronex.settings.DecouplingProfileManager;
import com.draronex.settings.SettingsStore;
import com.draronex.settings.StateTracker;
import com.draronex.settings.VciProfileStore;

import animation.AssetDrawableLoader;
import animation.ClickDispatcher;
import animation.FileDrawableLoader;
import animation.FrameAnimator;
import animation.StartPage;
import app.battery.StatusListener;
import app.battery.StatusReceiver;
import app.comm.CallbackAdapter;
import app.log.DeviceCheck;
import app.backup.DiagnosticDao;
import app.dialog.ActionClickListener;
import app.dialog.ConfirmDialog;
import app.files.FileUtils;
import app.handler.MessageHandler;
import app.datastream.ItemClickHandler;
import app.download2.NetworkContext;
import patch.PatchManager;
import patch.PatchStage;
import app.diagnosis.storage.DiagnoseDirs;
import app.diagnosis.storage.DiagnosisPaths;
import app.diagnosis.storage.PdfPaths;
import app.diagnosis.storage.UiPaths;
import R.StringHelper;
import app.comm.channel.TaskRunnable;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.apache.cordova.CordovaActivity;

/**
 * As a StatusListener this activity is handed to its own StatusReceiver in onCreate, and
 * onBatteryStatusChanged relays each status to the front end.
 */
public class MainActivity extends CordovaActivity implements StatusListener {
    private DiagnosticApplicationPlugin applicationPlugin;
    private StatusReceiver mBatteryStatusMonitor;
    /**
     * Counts exit requests in exitApp since the last reset; any touch resets it to 0 in
     * dispatchTouchEvent, so the two requests must arrive without a touch in between.
     */
    private int finishCount = 0;
    /**
     * Set only by forceFinish; once true, exitApp skips the two-step confirmation and calls
     * finishEx directly.
     */
    private boolean isFinishForced = false;
    /**
     * Wall-clock milliseconds of the first exit request, used by exitApp to measure the gap to the
     * second one.
     */
    private long lastClickBackTimeStamp = 0;
    private String mTouchFinishCurse = "";
    private StartPage mStartPage;
    /**
     * Static, so the animator and its frames survive from one MainActivity instance to the next;
     * setBackground rebinds it to the current activity instead of loading the frames again.
     */
    private static FrameAnimator backgroundAnimation;
    /**
     * Maps an icon alias key ("DraronexIcon", "KeyIcon", "A30UKIcon") to the component that
     * carries that launcher icon; filled by initIconComponents in onCreate.
     */
    private HashMap<String, ComponentName> iconComponents;
    private DiagnosticApplication myApplication;
    private BroadcastReceiver mLocationReportBroadcastReceiver;
    private BroadcastReceiver xSettingsBroadcastReceiver;
    /**
     * Created once per instance in onCreate and given this activity; setApplicationPlugin later
     * hands it the plugin as well.
     */
    private MessageDispatchHandler mainThreadHandler;
    /**
     * Becomes true when loadMainPageBody has loaded the web UI.
     */
    private boolean inMainPage = false;
    private PowerManager.WakeLock wakeLock = null;

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets content draw behind the status and navigation bars; adaptToSystemUI makes up for it
        // by padding the root view with the system bar insets.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // setFullscreen calls requestWindowFeature, which Android accepts only before any content
        // view is set, so it has to run this early.
        this.setFullscreen();
        getWindow().getDecorView().setSystemUiVisibility(1028);

        CommonUtils.addNotchFlag(getWindow());
        // Writes the system Wi-Fi sleep policy as "never", so Wi-Fi stays connected while the
        // screen is off; writing system settings needs the write-settings permission.
        Settings.System.putInt(getContentResolver(), "wifi_sleep_policy", Settings.Global.WIFI_SLEEP_POLICY_NEVER);
        String appPackageName = getApplicationContext().getPackageName();
        // The package name becomes the cached authority only if nothing has set one before, so a
        // value set elsewhere is kept.
        if (AppUtils.cachedAuthority == null) {
            AppUtils.cachedAuthority = appPackageName;
        }
        Intent intent = getIntent();
        // Logs whether this start came from the launcher, the action and the task id, to help
        // trace duplicate launches.
        if (intent != null) {
            boolean hasLaunchCategory = intent.hasCategory(Intent.CATEGORY_LAUNCHER);
            String data = "onCreate has CATEGORY_LAUNCHER " + hasLaunchCategory + ", action " + intent.getAction();
            data += ",taskId " + getTaskId();
            Log.d(TAG, data);
        }
        // A second instance started into an existing task skips all setup below. finish() is empty
        // in this class, so this branch closes the instance through super.finish() and returns.
        if (!isTaskRoot()) {
            Log.d(TAG, "not root activity,finish.");
            super.finish();
            return;
        }
        Bundle extras = getIntent().getExtras();
        // When the cdvStartInBackground extra is true, the task is moved behind other apps while
        // setup still continues.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        // The null check keeps the handler created in an earlier call; it stores this activity so
        // posted messages can reach it.
        if (mainThreadHandler == null) {
            mainThreadHandler = new MessageDispatchHandler();
            mainThreadHandler.activity = this;
        }

        // Creation-stage patches run before the screen, background and data migration steps below.
        PatchManager.getInstance().applyPatches(PatchStage.WhenCreating, this);

        // Must run before any touch handling, since DeviceCompat.screenWidth and screenHeight are
        // set here.
        setScreenInch();
        initIconComponents();
        myApplication = (DiagnosticApplication) this.getApplication();
        // false means the splash frames come from the start-anim assets, unless a static animator
        // already exists from a previous instance.
        setBackground(false);
        int deviceMode = DeviceCompat.getDeviceMode(this);
        // Moves ImmoKeyLog records into the operating-record store. This has to happen before the
        // DRARONEX tree below is deleted, since ImmoKeyLog lives inside it.
        if (deviceMode != DeviceCompat.DeviceType.Wild && DiagnoseDirs.isDiagnoseDirAvailable()) {
            String immokeyLogDir = getFilesDir().getAbsolutePath() + "/DRARONEX/ImmoKeyLog";
            if (FileUtils.isPathUsable(immokeyLogDir)) {
                // listFiles returns null if the path is not a directory or cannot be read, so the
                // null check guards the loop.
                File[] logs = new File(immokeyLogDir).listFiles();
                if (logs != null && logs.length > 0) {
                    List<DiagnosisLog> operatingRecords = new ArrayList();
                    for (File each : logs) {
                        try {
                            // Only .log files are read; any other file in the directory is ignored
                            // without a log line.
                            if (each.getName().endsWith(".log")) {
                                String content = FileUtils.readText(each, "UTF-8");
                                // A record holds a DiagnosisLog JSON from character 11 up to
                                // "flag=", followed by a JSON object with upload and delete
                                // strings. If "flag=" is missing, indexOf gives -1 and substring
                                // throws, so the catch below skips that file and the loop
                                // continues.
                                String dataText = content.substring(11, content.indexOf("flag="));
                                DiagnosisLog operator = JSON.parseObject(dataText, DiagnosisLog.class);
                                JSONObject flagData = JSON.parseObject(content.substring(content.indexOf("flag=") + 5));
                                String upload = flagData.getString("upload");
                                // Only the exact string "true" sets the flag; "TRUE", an empty
                                // value or a missing key all give false.
                                operator.setUpload(!TextUtils.isEmpty(upload) && upload.equals("true"));
                                String del = flagData.getString("delete");
                                operator.setDel(!TextUtils.isEmpty(del) && del.equals("true"));
                                operatingRecords.add(operator);
                                Log.d("OperationRecordUtils", "copy data : " + each);
                            }
                        } catch (Exception e) {
                            Log.d("OperationRecordUtils", "copy data fail: " + each);
                        }
                    }
                    String path = DiagnosisPaths.operatingRecordDir(AppContextProvider.getContext());
                    String filePath = path + "/file.json";
                    File file = new File(filePath);
                    // When file.json exists, the earlier records come from the "OperatingRecord"
                    // setting, or from the file's own text if that setting is empty. The new
                    // records are appended after the earlier ones, or written alone if none could
                    // be parsed. Without file.json, only the new records are written.
                    if (file.exists()) {
                        String json = SettingsDispatcher.getInstance().getString2("OperatingRecord");
                        if (!StringUtil.isNullOrEmpty(json)) {
                            List<DiagnosisLog> diagnosisLogs = JSON.parseObject(json, new TypeReference<ArrayList<DiagnosisLog>>() {
                            });
                            if (diagnosisLogs != null && diagnosisLogs.size() > 0) {
                                diagnosisLogs.addAll(operatingRecords);
                                OperatingRecordWriter.saveOperatingRecord(path, diagnosisLogs);
                            } else {
                                OperatingRecordWriter.saveOperatingRecord(path, operatingRecords);
                            }
                        } else {
                            String data = DiagnosisPaths.readFileText(path + "/file.json");
                            if (!TextUtils.isEmpty(data)) {
                                List<DiagnosisLog> diagnosisLogs = JSON.parseObject(data, new TypeReference<ArrayList<DiagnosisLog>>() {
                                });
                                if (diagnosisLogs != null && diagnosisLogs.size() > 0) {
                                    diagnosisLogs.addAll(operatingRecords);
                                    OperatingRecordWriter.saveOperatingRecord(path, diagnosisLogs);
                                } else {
                                    OperatingRecordWriter.saveOperatingRecord(path, operatingRecords);
                                }
                            } else {
                                OperatingRecordWriter.saveOperatingRecord(path, operatingRecords);
                            }
                        }
                    } else {
                        OperatingRecordWriter.saveOperatingRecord(path, operatingRecords);
                    }
                }
            }

            // The legacy data tree is removed only after its log records have been copied above,
            // because the deletion includes their directory.
            String filePath = getFilesDir().getAbsolutePath();
            String path = filePath + "/VINCode";
            String draronex_code2_Path = filePath + "/DRARONEX";
            // Runs only when the DRARONEX directory exists, so on later launches, once it is gone,
            // none of this deletion repeats.
            if (StringHelper.fileExists(draronex_code2_Path)) {
                Process process = null;
                boolean removedByShell = false;
                try {
                    // One shell call removes both the VINCode and the legacy data directory. The
                    // fallback deletion below runs only if exec or waitFor throws.
                    process = Runtime.getRuntime().exec("rm -rf " + path + " " + draronex_code2_Path);
                    process.waitFor();
                    removedByShell = true;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // destroy runs in finally, so the child process is released on success and on
                    // every exception path.
                    if (process != null) {
                        process.destroy();
                    }
                }
                // fall back to deleting the directories directly when the shell command failed
                if (!removedByShell) {
                    FileUtils.deleteDirectory(path);
                    FileUtils.deleteDirectory(draronex_code2_Path);
                }
                //try to delete the lib
                String libscan = StringHelper.newBuilderFrom(filePath).append(File.separator).append("libscan.so").toString();
                FileUtils.deleteFile(libscan);
                //delete vsearch.db
                String vsearch = filePath + "/vsearch.db";
                FileUtils.deleteFile(vsearch);
            }
        }
        // Only these two device kinds go through the privacy agreement; every other device shows
        // the start page and begins its sequence at once.
        if (AppUtils.isSmartBt() || AppUtils.isAnyscanDevice()) {
            SharedPreferences myPerferences = getSharedPreferences("PrivacyAgreement", MODE_PRIVATE);
            String myKey = myPerferences.getString("myKey", null);
            // A non-empty stored key counts as agreement, and then the start page begins its
            // sequence straight away. The dialog below is built only when no key is stored at all.
            boolean hasAgreement = !TextUtils.isEmpty(myKey);
            showStartPage(hasAgreement);
            if (myKey == null) {
                // The helper collects everything the agreement listeners need: the activity, the
                // start page, the preferences, the message handler, the app core and the
                // application.
                PolicyDialogHelper dialogHelper = new PolicyDialogHelper();
                dialogHelper.activity = this;
                dialogHelper.dialogHelper = mStartPage;
                dialogHelper.preferences = myPerferences;
                dialogHelper.appState = mainThreadHandler;
                dialogHelper.appCore = DiagnosticApplicationPlugin.applicationContext;
                dialogHelper.application = myApplication;
                Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                // One package suffix gets its own agreement layout; every other suffix uses the
                // default layout.
                if (!dialogHelper.getAppSuffix().equals("AnyscanBSDS")) {
                    dialog.setContentView(R.layout.dialog_user_agreement);
                } else {
                    dialog.setContentView(R.layout.dialog_user_agreement_anyscanbsds);
                }
                // The key listener set here is the only key handling this dialog gets.
                dialog.setOnKeyListener(new BackKeyBlocker());
                TextView policyText = dialog.findViewById(R.id.policy_notice_tv);
                TextView notAgree = dialog.findViewById(R.id.policy_notice_tv1);
                TextView agree = dialog.findViewById(R.id.policy_notice_tv2);
                if (dialogHelper.getAppSuffix().equals("SMARTBT")) {
                    agree.setBackgroundResource(R.drawable.smartbt_agree_notice);
                    notAgree.setBackgroundResource(R.drawable.smartbt_disagree_notice);
                }
                // policy
                policyText.setMovementMethod(LinkMovementMethod.getInstance());
                String policyHtmlContent = getString(R.string.policy_def);
                // The policy text is an HTML string resource rendered in compact mode, which keeps
                // its links clickable through the movement method.
                policyText.setText(Html.fromHtml(policyHtmlContent, Html.FROM_HTML_MODE_COMPACT));
                policyText.setMovementMethod(new PolicyLinkMovementMethod(dialogHelper, policyText));
                notAgree.setOnClickListener(new ItemClickHandler(4, dialogHelper, dialog));
                agree.setOnClickListener(new ActionClickListener(dialogHelper, 1));
                dialog.show();
            }
        } else {
            showStartPage(true);
        }

        // The receiver is created and registered only on the task-root path; the non-root branch
        // returns earlier, and onDestroy's null check allows for that.
        mBatteryStatusMonitor = new StatusReceiver(this, this);
        mBatteryStatusMonitor.register();
    }

    /**
     * Reuses the static animator if one exists by rebinding it to this activity and restarting it;
     * otherwise prepareBackgroundAnimation builds one.
     */
    private void setBackground(boolean isApplicationActivated) {
        if (backgroundAnimation != null) {
            backgroundAnimation.activity = this;
            backgroundAnimation.start();
        } else
            prepareBackgroundAnimation(isApplicationActivated);
    }

    private void prepareBackgroundAnimation(boolean isApplicationActivated) {
        // The splash directory on internal storage is used only when isApplicationActivated is
        // true; onCreate passes false, so from there the frames come from assets.
        boolean splashDirUsable = FileUtils.isPathUsable("/mnt/internal_sd/Diagnosis/launcher/www/img/splash");
        if (isApplicationActivated && splashDirUsable) {
            String dir = "/mnt/internal_sd/Diagnosis/launcher/www/img/splash";
            File splashDir = new File(dir);
            String[] splashFrames = splashDir.list(new DiagnosisFileFilter());
            backgroundAnimation = new FrameAnimator(this, splashFrames, new FileDrawableLoader());
        } else {
            try {
                String[] splashFrames = this.getResources().getAssets().list("start-anim");
                AssetDrawableLoader drawableLoader = new AssetDrawableLoader();
                drawableLoader.activity = this;
                // With zero asset frames nothing is shown. With one frame it becomes the window
                // background and the method returns without an animator. With several frames a
                // FrameAnimator cycles them. If the single frame fails to load, the method falls
                // through with no animator.
                if (splashFrames.length > 0) {
                    if (splashFrames.length == 1) {
                        //single image does not need animation.
                        Drawable drawable = drawableLoader.load(splashFrames[0]);
                        if (drawable != null) {
                            this.getWindow().setBackgroundDrawable(drawable);
                            return;
                        }
                    } else {
                        backgroundAnimation = new FrameAnimator(this, splashFrames, drawableLoader);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Any newly built animator gets its first-frame setting before it starts.
        if (backgroundAnimation != null) {
            setFirstFrameInterval();
            backgroundAnimation.start();
        }
    }

    /**
     * retryCount is set to 500 only when the device mode is not 3 and the device is not activated,
     * the same condition under which onPause stops the animation.
     */
    private void setFirstFrameInterval() {
        int deviceMode = DeviceCompat.getDeviceMode(this);
        if (deviceMode != 3 && !DeviceCompat.isActivated(this)) {
            if (backgroundAnimation != null) {
                backgroundAnimation.retryCount = 500;
            }
        }
    }

    @Override
    @Deprecated
    public void setContentView(View view) {
        super.setContentView(view);
        super.setContentView(R.layout.activity_launcher);
        adaptToSystemUI();
        FrameLayout rootLayout = findViewById(R.id.body_panel);
        rootLayout.addView(view);
    }

    public void setFullscreen() {
        // Clearing FLAG_FORCE_NOT_FULLSCREEN first keeps it from overriding the FLAG_FULLSCREEN
        // set below.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void setScreenInch() {
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // includes window decorations (statusbar bar/navigation bar)
        Point realSize = new Point();
        // getRealSize includes the system bars, so a 1920x1200 panel is stored as 1920x1200 even
        // while a navigation bar takes part of it.
        display.getRealSize(realSize);
        int mWidthPixels = realSize.x;
        int mHeightPixels = realSize.y;

        float x = mWidthPixels / dm.xdpi;
        float y = mHeightPixels / dm.ydpi;
        double screenInches = Math.sqrt((x * x + y * y));// 屏幕尺寸
        BigDecimal bigDecimal1 = new BigDecimal(screenInches);
        screenInches = bigDecimal1.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        // These static values are the screen size other code reads through DeviceCompat.
        DeviceCompat.screenWidth = mWidthPixels;
        DeviceCompat.screenHeight = mHeightPixels;
    }

    private void adaptToSystemUI() {
        // Set up an OnApplyWindowInsetsListener to handle window insets
        View mainView = findViewById(2131296539);
        // The null check lets the launcher layout omit that view without a crash; the inset
        // listener is attached only when the view is found.
        if (mainView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(mainView, new CallbackAdapter(5));
        }
    }

    /**
     * Pads the view by the system bar insets and returns CONSUMED so child views get no further
     * insets. For example, a 24 px status bar and a 48 px navigation bar give the padding (0, 24,
     * 0, 48).
     */
    private static WindowInsetsCompat applyInsetsPadding(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Returning to the activity re-sends the last battery status, so the front end shows the
     * current value even if a change happened while paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mBatteryStatusMonitor != null) {
            onBatteryStatusChanged(mBatteryStatusMonitor.batteryStatus);
        }
        AppCore applicationContext = DiagnosticApplicationPlugin.applicationContext;
        if (applicationContext != null) {
            if (applicationContext.packageUpdater != null) {
                applicationContext.packageUpdater.refreshSession();
            }
        }
        // The repel-task broadcast goes out again on each resume, as it does in loadMainPage.
        DiagnosticAppHelper.sendRepelTaskBroadcast(this);
        // Resume-stage patches run after the battery and session updates, on every resume.
        PatchManager.getInstance().applyPatches(PatchStage.WhenResume, this);
    }

    /**
     * The animation is stopped only when the device mode is not 3 and the device is not activated;
     * otherwise it keeps running through pauses.
     */
    private void stopAnimationForActivityPause() {
        int deviceMode = DeviceCompat.getDeviceMode(this);
        if (deviceMode != 3 && !DeviceCompat.isActivated(this)) {
            long dwStartTime = SystemClock.elapsedRealtime();
            Log.d(TAG, "elapsedRealtime " + dwStartTime);
            if (backgroundAnimation != null) {
                backgroundAnimation.stop();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (this.getApplicationPlugin() != null &&
                this.getApplicationPlugin().getEventCallbackContext() != null) {
            JavascriptEvent javascriptEvent = new JavascriptEvent();
            javascriptEvent.setCode("NEW_APP_KEY_BACK");
            javascriptEvent.setFrom("onBackPressed");
            this.getApplicationPlugin().notifyEventToFrontEndpoint(javascriptEvent);
        } else {
            Log.e(TAG, ">>>>>>>>>>>>>>>>>>>>>>Plugin is null,Unable to send");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAnimationForActivityPause();
    }

    @Override
    public void onDestroy() {
        // Stops the log-collector service. The static animator's frames are recycled here, but the
        // animator itself is kept for the next instance.
        super.onDestroy();
        Intent intent = new Intent();
        intent.setClass(this, AppLogsCollector.class);
        stopService(intent);
        if (backgroundAnimation != null) {
            backgroundAnimation.recycleFrame();
        }
        // The receiver is unregistered and cleared only if onCreate registered it.
        if (mBatteryStatusMonitor != null) {
            unregisterReceiver(mBatteryStatusMonitor);
            mBatteryStatusMonitor = null;
        }
    }

    /**
     * Sets the animator's stopped flag and drops the static reference, so the next setBackground
     * builds a fresh animator.
     */
    public void pauseBackgroundAnimation() {
        if (backgroundAnimation != null) {
            backgroundAnimation.stopped.set(true);
            backgroundAnimation = null;
        }
    }

    /**
     * Stops the animator but keeps it, then removes the window background; a later setBackground
     * restarts the same animator.
     */
    public void resetBackground() {
        if (backgroundAnimation != null) {
            backgroundAnimation.stop();
        }
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ActivityStack activityStack = ActivityStack.instance;
        activityStack.logActivities();
        if (intent == null) {
            return;
        }
        boolean hasLaunchCategory = intent.hasCategory(Intent.CATEGORY_LAUNCHER);
        if (!hasLaunchCategory) {
            return;
        }
        Activity current;
        Activity topActivity = null;
        // topActivity is read under the stack's lock. The top is the last stack element, which can
        // differ from current.
        synchronized (activityStack.lock) {
            // topActivity is a Reference whose target may already be cleared, so current can be
            // null even when the reference exists.
            Reference currentRef = activityStack.topActivity;
            if (currentRef != null) {
                current = (Activity) currentRef.get();
            } else {
                current = null;
            }
        }
        // The stack is read outside the lock, and its last element is taken as the top. Nothing
        // happens unless both current and the top are non-null.
        Stack stack = activityStack.activities;
        if (!stack.empty()) {
            topActivity = (Activity) stack.get(stack.size() - 1);
        }
        if (current != null && topActivity != null) {
            Log.d("Lifecycle", "-----on activity from launcher, current: " + current.getClass().getSimpleName() + ", " + current);
            Log.d("Lifecycle", "-----on activity from launcher, top: " + topActivity.getClass().getSimpleName() + ", " + topActivity);
            boolean topIsTrace = topActivity instanceof CSVDataTraceActivity;
            // A trace activity in either slot, with the top checked first, is relaunched as a
            // preview with its own CSV path and entry flag, then removed from the stack.
            if (topIsTrace || current instanceof CSVDataTraceActivity) {
                CSVDataTraceActivity traceOfPreview = (CSVDataTraceActivity) (topIsTrace ? topActivity : current);
                CSVDataTraceActivity.launchPreview(traceOfPreview.csvFilePath, traceOfPreview.previewEnter);
                activityStack.remove(traceOfPreview);
            } else if (!TextUtils.isEmpty(DataStreamActivity.currentSerial)) {
                CSVDataTraceActivity.launchPreview(DataStreamActivity.currentSerial, true);
            } else {
                boolean scanCodeOnScreen = topActivity instanceof ScanCodeActivity || current instanceof ScanCodeActivity;
                // A scan still waiting for its result is restarted once, by the second test.
                if (scanCodeOnScreen && ScanCodeActivity.resultPending) {
                    this.getApplicationPlugin().startBarcodeScan();
                }
                // Not pending: a new scan starts whether or not the scan screen is showing.
                // Pending with the scan on screen: the scan starts above, and then, if the top is
                // a DataStreamActivity, that activity is launched too. Pending with neither: only
                // the DataStreamActivity launch can happen.
                if (!ScanCodeActivity.resultPending) {
                    this.getApplicationPlugin().startBarcodeScan();
                } else if (topActivity instanceof DataStreamActivity) {
                    DataStreamActivity.launch();
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch cancels a half-done exit, so the next exitApp call starts over at its first
        // step.
        finishCount = 0;
        return super.dispatchTouchEvent(ev);
    }

    private void changeAppIconAutomatically() {
        String model = DeviceCompat.getModel(this);
        String packageSuffix = DeviceCompat.getPackageSuffix(this);
        String currentAppIcon;
        if (model.indexOf("G2") >= 0) {
            currentAppIcon = "KeyIcon";
        } else if (packageSuffix.equals("A30UK")) {
            currentAppIcon = "A30UKIcon";
        } else if (packageSuffix.equals("ASD60")) {
            return;
        } else {
            currentAppIcon = "DraronexIcon";
        }
        switchAppIconTo(currentAppIcon);
    }

    private void checkResetTryoutTimes(MotionEvent ev) {
        if (DeviceCheck.isAndroid10()) {
            if (!DeviceCompat.isActivated(this) && DeviceCompat.getDeviceMode(this) != 3) {
                if (inMainPage) {
                    long time = System.currentTimeMillis();
                    long curse = (time - lastClickBackTimeStamp) / 1000;
                    if (curse > 1) {
                        lastClickBackTimeStamp = 0;
                        mTouchFinishCurse = "";
                    }
                    if (ev.getAction() == MotionEvent.ACTION_UP) {
                        if (ev.getX() >= DeviceCompat.screenWidth / 2 - 100 &&
                                ev.getX() <= DeviceCompat.screenWidth / 2 + 100 &&
                                ev.getY() <= 100) {
                            lastClickBackTimeStamp = System.currentTimeMillis();
                            mTouchFinishCurse += "X";
                        }
                    }
                    if (!TextUtils.isEmpty(mTouchFinishCurse) && mTouchFinishCurse.length() == 10) {
                        lastClickBackTimeStamp = 0;
                        mTouchFinishCurse = "";
                        //重置次数
                        AppCore applicationContext = DiagnosticApplicationPlugin.applicationContext;
                        if (applicationContext != null && applicationContext.runner != null
                                && applicationContext.runner.tryoutLimiter != null) {
                            DiagnosticDao dao = (DiagnosticDao) applicationContext.runner.tryoutLimiter.payload;
                            if (dao.queryTryout() != null) {
                                String sql = "DELETE FROM try_out WHERE dpkg_id='ANY_DIAGNOSIS_PACKAGE';";
                                dao.execute(sql, null);
                            }
                            Toast.makeText(this, "试用次数已恢复为10次", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (DeviceCompat.isF500Model() && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * First call: records the time and shows either a confirm dialog (for one specific package) or
     * a "press again" message sent to the front end. Second call: within two seconds it ends the
     * app through finishEx, otherwise it starts over.
     */
    public void exitApp() {
        if (!isFinishForced) {
            if ((++finishCount) == 1) {
                lastClickBackTimeStamp = System.currentTimeMillis();
                String appPackageName = AppContextProvider.getContext().getPackageName();
                if (appPackageName.equals("com.ralmezo.H6DPHONE")) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(this);
                    String dialogText = getString(R.string.sure_to_exit);
                    if (!TextUtils.isEmpty(dialogText)) {
                        // The string resource may hold a literal backslash-n or backslash-r; these
                        // are turned into real line breaks before display.
                        dialogText = dialogText.replace("\\n", "\n").replace("\\r", "\r");
                    }
                    confirmDialog.messageView.setText(dialogText);
                    confirmDialog.confirmListener = new ActionClickListener(this, 3);
                    confirmDialog.show();
                } else {
                    JavascriptEvent.ApplicationMessage applicationMessage = new JavascriptEvent.ApplicationMessage();
                    applicationMessage.msgType = "TOAST";
                    // The front end receives this resource key as text inside an APP_MESSAGE
                    // event; without a plugin nothing is sent, but the count still advances.
                    applicationMessage.toastText = "R" + ".text.PRESS_AGAIN_TO_EXIT";
                    JavascriptEvent javascriptEvent = new JavascriptEvent<>();
                    javascriptEvent.setFrom("Application");
                    javascriptEvent.setData(applicationMessage);
                    javascriptEvent.setCode("APP_MESSAGE");
                    if (applicationPlugin != null)
                        applicationPlugin.notifyEventToFrontEndpoint(javascriptEvent);
                }
                return;
            } else if (finishCount != 2) {
                return;
            } else {
                // Integer division drops the milliseconds: a second press 1999 ms after the first
                // gives 1 and exits, while 2000 ms gives 2 and resets.
                long curse = (System.currentTimeMillis() - lastClickBackTimeStamp) / 1000;
                if (curse < 2) {
                    finishEx();
                    return;
                } else {
                    finishCount = 0;
                    // finish() does nothing in this class, so this branch only resets the counter,
                    // and the next call shows the prompt again.
                    finish();
                    return;
                }
            }
        }
        finishEx();
    }

    @Override
    public void finish() {
    }

    public DiagnosticApplicationPlugin getApplicationPlugin() {
        return this.applicationPlugin;
    }

    private void initIconComponents() {
        // Builds the map from scratch on each call; component names are resolved against this
        // package.
        iconComponents = new HashMap<String, ComponentName>();
        final ComponentName draronexIconCn = new ComponentName(this, "com.peldatix.DraronexIconActivity");
        iconComponents.put("DraronexIcon", draronexIconCn);
        final ComponentName keyIconCn = new ComponentName(this, "com.peldatix.KeyIconActivity");
        iconComponents.put("KeyIcon", keyIconCn);
        final ComponentName A30UKIconCn = new ComponentName(this, "com.peldatix.A30UKIconActivity");
        iconComponents.put("A30UKIcon", A30UKIconCn);
    }

    private void switchAppIconTo(String iconAlias) {
    }

    /**
     * Public static entry points that forward to private members, so outside code holding a
     * MainActivity can reach them.
     */
    public static boolean isSplashFrame(File animationFrameDir, String frameName) {
        return isSplashFile(animationFrameDir, frameName);
    }

    public static void onExitClicked(MainActivity activity, View view) {
        activity.finishActivity(view);
    }

    public static WindowInsetsCompat applySystemInsets(View view, WindowInsetsCompat inset) {
        return applyInsetsPadding(view, inset);
    }

    public static void runLoadMainPage(MainActivity activity) {
        activity.loadMainPageBody();
    }

    private void finishActivity(View view) {
        // The view argument is not used; any click routed here ends the app through finishEx.
        finishEx();
    }

    public void finishEx() {
        // Teardown order is: the plugin's session, then the network receiver, the wake lock, the
        // static profile caches, and last the activity and process.
        if (this.applicationPlugin != null) {
            this.applicationPlugin.endApplication();
        }
        if (this.myApplication != null) {
            StateTracker st = this.myApplication.settings;
            if (st != null) {
                NetworkContext monitor = st.networkMonitor;
                // The available flag keeps the network receiver from being unregistered twice, and
                // it is set false after the first unregister.
                if (monitor.available) {
                    monitor.context.unregisterReceiver(monitor.networkListener);
                    monitor.available = false;
                }
            }
        }
        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }
        // Each static cache is cleared while holding its owning class's lock, the same lock that
        // code synchronizing on that class uses, so no reader sees a half-cleared collection.
        synchronized (VciProfileStore.class) {
            if (VciProfileStore.profile != null)
                VciProfileStore.profile = null;
        }
        synchronized (DecouplingProfileManager.class) {
            if (DecouplingProfileManager.decouplingResults != null) {
                DecouplingProfileManager.decouplingResults.clear();
                DecouplingProfileManager.decouplingResults = null;
            }
        }
        synchronized (ClientConfigManager.class) {
            if (ClientConfigManager.localPkgConfigs != null) {
                ClientConfigManager.localPkgConfigs.clear();
                ClientConfigManager.localPkgConfigs = null;
            }
        }
        // System.exit ends the whole process right after finishing, so later lifecycle callbacks
        // and unsaved async work cannot be relied on.
        super.finish();
        System.exit(0);
    }

    public void forceFinish() {
        // The flag makes any later exitApp call skip the confirmation as well.
        isFinishForced = true;
        this.finishEx();
    }

    public void hideStartPage() {
        // Dismisses the dialog and drops every start-page reference. mStartPage itself is kept, so
        // a later showStartPage neither rebuilds the page nor shows it, because its dialog is now
        // null.
        if (this.mStartPage != null) {
            if (mStartPage.dialog != null) {
                mStartPage.dialog.dismiss();
                mStartPage.dialog = null;
            }
            if (mStartPage.progressListener != null) {
                mStartPage.progressListener = null;
            }
            if (mStartPage.progressTimer != null) {
                mStartPage.progressTimer = null;
            }
            if (mStartPage.timerTask != null) {
                mStartPage.timerTask = null;
            }
            if (mStartPage.timeoutRunnable != null) {
                mStartPage.timeoutRunnable = null;
            }
            if (mStartPage.finishRunnable != null) {
                mStartPage.finishRunnable = null;
            }
        }
    }

    public void showStartPage(boolean isInMainPage) {
        // The start page is built only once per activity; later calls only show the existing
        // dialog again if it is hidden.
        if (this.mStartPage == null) {
            this.mStartPage = new StartPage();
            this.mStartPage.helper = new MessageHandler(mStartPage, Looper.getMainLooper(), 10);
            this.mStartPage.mainActivity = this;
            this.mStartPage.application = (DiagnosticApplication) getApplication();

            // The dialog cannot be cancelled, so the start page stays up until hideStartPage
            // dismisses it.
            mStartPage.dialog = new AlertDialog.Builder(this, 2131820742).create();
            mStartPage.dialog.setCancelable(false);
            mStartPage.rootView = LayoutInflater.from(this).inflate(R.layout.start_page, null);
            mStartPage.bodyView = mStartPage.rootView.findViewById(2131296515);
            mStartPage.progressBar = mStartPage.rootView.findViewById(R.id.sp_progressBar);
            String builder = getPackageName();
            if (builder.equals("com.ralmezo.SMARTBT")) {
                mStartPage.progressBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.smartbt_progressbar));
                mStartPage.bodyView.setBackgroundResource(R.drawable.vdr_launching_bg);

            }

            mStartPage.titleText = mStartPage.rootView.findViewById(R.id.sp_title);
            mStartPage.startButton = mStartPage.rootView.findViewById(R.id.start_btn);
            mStartPage.messageText = mStartPage.rootView.findViewById(R.id.sp_msg);
            mStartPage.messageLayout = mStartPage.rootView.findViewById(R.id.sp_msg_layout);
            mStartPage.progressLayout = mStartPage.rootView.findViewById(R.id.sp_progress_layout);
            mStartPage.progressText = mStartPage.rootView.findViewById(R.id.sp_progress_text);
            Button btnClickHere = mStartPage.rootView.findViewById(R.id.btn_sp_help);
            Button accessRequestButton = mStartPage.rootView.findViewById(R.id.btn_sp_access_request);
            accessRequestButton.setOnClickListener(new ClickDispatcher(mStartPage, 0));
            btnClickHere.setOnClickListener(new ClickDispatcher(mStartPage, 0));
            String culture = "";
            // The UI culture comes from the application's user profile, or else from the stored
            // application profile; if neither has one, the default locale stays unchanged.
            if (mStartPage.application != null && mStartPage.application.settingsStore.productInfo.getUserProfile() != null) {
                culture = mStartPage.application.settingsStore.productInfo.getUserProfile().getCulture();
            } else {
                ApplicationProfile applicationProfile = ApplicationProfileStore.getApplicationProfile(this, true);
                if (applicationProfile != null) {
                    culture = applicationProfile.getUserProfile().getCulture();
                }
            }
            if (!TextUtils.isEmpty(culture)) {
                Locale locale = null;
                // "zh-CN" maps to Simplified Chinese, and "zh-HK" or "zh-TW" to Traditional
                // Chinese. Any other region keeps only the language, so "fr-FR" becomes "fr". A
                // culture without a hyphen is used as the language, except that "br" becomes
                // Portuguese (Brazil).
                if (culture.indexOf("-") > 0) {
                    String[] info = culture.split("-");
                    String region = info[1].toLowerCase(Locale.ENGLISH);
                    switch (region) {
                        case "cn": //zh-CN
                            locale = Locale.SIMPLIFIED_CHINESE;
                            break;
                        case "hk": //zh-HK
                        case "tw": //zh-TW
                            locale = Locale.TRADITIONAL_CHINESE;
                            break;
                        default:
                            locale = new Locale(info[0].toLowerCase(Locale.ENGLISH));
                            break;
                    }
                } else {
                    locale = new Locale(culture.toLowerCase(Locale.ENGLISH));
                    if (culture.equals("br")) {
                        Locale.Builder localeBuilder = new Locale.Builder();
                        locale = localeBuilder.setLanguage("pt").setRegion("BR").build();
                    }
                }
                // This changes the process-wide default locale and locale list, not only this
                // dialog, so other code formatting with default locales sees it too.
                Locale.setDefault(locale);
                Configuration config = getResources().getConfiguration();
                config.setLocale(locale);
                LocaleList localeList = new LocaleList(locale);
                LocaleList.setDefault(localeList);
                config.setLocales(localeList);
                Context context = this.createConfigurationContext(config);
                // The start page gets the localized context, or this activity if none was created.
                mStartPage.context = (context != null ? context : this);
            }

            mStartPage.titleText.setText(mStartPage.formatString(R.string.start_page_title));
            mStartPage.rootView.findViewById(R.id.sp_version_code).setVisibility(
                    DeviceCompat.isF500Model() ? View.VISIBLE : View.GONE);
        }

        // The content view and window attributes are applied after show(), once the dialog's
        // window has been set up.
        if (this.mStartPage.dialog != null && !this.mStartPage.dialog.isShowing()) {
            this.mStartPage.dialog.show();
            Window window = this.mStartPage.dialog.getWindow();
            window.setContentView(mStartPage.rootView);
            window.setBackgroundDrawableResource(R.color.transparent);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.CENTER;
            // Assigning flags replaces every other window flag with FLAG_DIM_BEHIND alone, and the
            // dim amount of 0 below keeps the background undimmed.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            layoutParams.windowAnimations = R.style.FullBottomDialog;
            window.setAttributes(layoutParams);
            window.setDimAmount(0);
            // Only a caller passing true starts the page's sequence; with false the dialog is
            // shown but left idle.
            if (isInMainPage) this.mStartPage.cleanAndStart();
        }
    }

    public void loadMainPage() {
        // The UI task is posted to the main thread; the steps after it run on the calling thread
        // without waiting for it.
        runOnUiThread(new TaskRunnable(this, 5));
        DiagnosticAppHelper.sendRepelTaskBroadcast(AppContextProvider.getContext());
        AppCore applicationContext = DiagnosticApplicationPlugin.applicationContext;
        if (applicationContext != null) {
            // Startup tasks always start, but the two remote version checks run only when the
            // stored state reports the network as available.
            applicationContext.startupTasks.start();
            if (applicationContext.settings.state.networkAvailable) {
                Log.d(TAG, "start to check new version of vin database remote.");
                applicationContext.vinDatabase.checkRemoteVersion();
                Log.d(TAG, "start to check new version of vehicle database remote.");
                applicationContext.vehicleDatabase.checkRemoteVersion();
            }
        }
        String pdfPath = PdfPaths.pdfDir(this);
        // The PDF directory is deleted on every call, so PDFs do not survive a load of the main
        // page.
        FileUtils.deleteDirectory(pdfPath);
    }

    private void loadMainPageBody() {
        String dir = UiPaths.uiDir(AppContextProvider.getContext());
        String currentUiTag = UiPaths.latestChildDir(dir);
        String startupUrl = "file://" + currentUiTag + "/index.html";
        loadUrl(startupUrl);
        setInMainPage(true);
        hideStartPage();
    }

    private static boolean isSplashFile(File animationFrameDir, String frameName) {
        // Only the name is checked, case-insensitively: "S01.PNG" and "splash.png" match, while
        // "a1.png" and "s01.jpg" do not.
        String name = frameName.toLowerCase(Locale.ENGLISH);
        return name.startsWith("s") && name.endsWith(".png");
    }

    public MessageDispatchHandler getMainThreadHandler() {
        return mainThreadHandler;
    }

    private long readLaunchedTime() {
        SharedPreferences preferences = getSharedPreferences("appPrivate", Context.MODE_PRIVATE);
        return preferences.getLong("lastLaunchedTimestamp", 0);
    }

    private void writeLaunchedTime(long timestamp) {
        SharedPreferences preferences = getSharedPreferences("appPrivate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("lastLaunchedTimestamp", timestamp);
        editor.apply();
    }

    private void writeLaunchedTime() {
        SharedPreferences preferences = getSharedPreferences("appPrivate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("lastLaunchedTimestamp", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Shown and hidden both use the EVENT_SOFT_KEYBOARD_SHOW code and differ only in the boolean
     * data; the height argument is not sent.
     */
    public void keyBoardShow(int keyBoardHeight) {
        if (this.getApplicationPlugin() == null) {
            return;
        }
        JavascriptEvent<Boolean> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setFrom("Application");
        javascriptEvent.setData(true);
        javascriptEvent.setCode("EVENT_SOFT_KEYBOARD_SHOW");
        if (applicationPlugin != null)
            applicationPlugin.notifyEventToFrontEndpoint(javascriptEvent);
    }

    public void keyBoardHide(int keyBoardHeight) {
        if (this.getApplicationPlugin() == null) {
            return;
        }
        JavascriptEvent<Boolean> javascriptEvent = new JavascriptEvent<>();
        javascriptEvent.setFrom("Application");
        javascriptEvent.setData(false);
        javascriptEvent.setCode("EVENT_SOFT_KEYBOARD_SHOW");
        if (applicationPlugin != null)
            applicationPlugin.notifyEventToFrontEndpoint(javascriptEvent);
    }

    /**
     * The handler gets the plugin only if it already exists; a plugin set before onCreate creates
     * the handler is not passed on here.
     */
    public void setApplicationPlugin(DiagnosticApplicationPlugin applicationPlugin) {
        this.applicationPlugin = applicationPlugin;
        if (this.mainThreadHandler != null) {
            this.mainThreadHandler.plugin = this.applicationPlugin;
        }
    }

    public void setInMainPage(boolean inMainPage) {
        this.inMainPage = inMainPage;
    }

    /**
     * Re-sends the receiver's latest status on request, using the same path as onResume.
     */
    public void notifyBatteryStatusChanged() {
        if (mBatteryStatusMonitor != null) {
            onBatteryStatusChanged(mBatteryStatusMonitor.batteryStatus);
        }
    }

    @Override
    public void onBatteryStatusChanged(BatteryStatus powerStatus) {
        // The event is dropped without a log when the status is null or no plugin is attached.
        if (powerStatus != null && this.getApplicationPlugin() != null) {
            JavascriptEvent javascriptEvent = new JavascriptEvent();
            javascriptEvent.setCode("DEVICE_BATTERY");
            javascriptEvent.setData(powerStatus);
            javascriptEvent.setFrom("CallBackBattery");
            this.getApplicationPlugin().notifyEventToFrontEndpoint(javascriptEvent);
        }
    }

    /**
     * Reverses setFullscreen's FLAG_FULLSCREEN by clearing that bit in the window attributes, and
     * also clears FLAG_LAYOUT_NO_LIMITS.
     */
    public void quitFullScreen() {//退出全屏
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attr);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
}
