/*
 * Runs as an Android service that records app logs and crash traces. On creation it opens an
 * error-flag store, installs itself as the process-wide uncaught-exception handler, and queues two
 * AppLogsTask runs on a shared executor. writeLine appends to logWriter, and createLogFile names
 * the current log in currentLogName. When a thread dies, uncaughtException flags that name in
 * errorLogStore, writes the stack trace and then passes control on. packAndCompressLogs zips the
 * filtered log files and moves a crash flag from the deleted logs to the zip.
 */
package com.draronex.appcore.log;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import app.util.NameDecoder;

import app.diagnosis.storage.AppLogPaths;

import app.files.FileUtils;

import applogs.AppLogsFileFilter;
import applogs.AppLogsTask;

import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.CollectionUtils;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.ExecutorHolder;
import com.draronex.diagnostic.framework.FileCache2;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class AppLogsCollector extends Service implements Thread.UncaughtExceptionHandler {
	/**
	 * Keys are bare file names: a log name is flagged on a crash, and after packing the flag moves
	 * to the zip name.
	 */
	public FileCache2 errorLogStore; // 记录因未捕获异常而结束的日志文件名
	public com.draronex.appcore.AppCore appInstance;
    //Log 日志
    public BufferedWriter logWriter = null;
    public String currentLogName = null;
    /**
     * The handler that was installed before this one, kept so a crash can be passed down the chain
     * instead of ending here.
     */
    private Thread.UncaughtExceptionHandler previousHandler = null;

    /**
     * Writes the line plus a line separator and flushes on every call; an IOException is printed
     * and swallowed, so a failed write never reaches the caller.
     */
    public final void writeLine(String line) {
        if (logWriter == null || TextUtils.isEmpty(line))  return;
        try {
            logWriter.write(line);
            logWriter.newLine();
            logWriter.flush(); // 立即刷新确保日志实时写入
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final File createLogFile() {
        // A call at 1700000000000 ms gives 1700000000000.log, the timestamp form isExpiredLogFile
        // parses; the name is remembered so a later crash can flag this file.
        currentLogName = System.currentTimeMillis() + ".log";
        File logFile = new File(AppLogPaths.appLogsDir(this), currentLogName);
        // This creates the file but does not point logWriter at it.
        FileUtils.createFileWithParents(logFile);
        return logFile;
    }

    /**
     * Builds one header line with the time, serial, model, OS and app version; UI version and
     * culture are added only when the stored profile and those parts are non-null, and the line
     * ends in a newline.
     */
    public final String buildLogHeader() {
        StringBuffer sbLogInfo = new StringBuffer();
        sbLogInfo.append("Time: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
        sbLogInfo.append(", SN: " + DeviceCompat.getSerialNo(this));
        sbLogInfo.append(", Model: " + DeviceCompat.getModel(this));
        sbLogInfo.append(", OS: " + DeviceCompat.getSystemVersion());
        sbLogInfo.append(", APP: " + AppUtils.getVersionName(this));
        ApplicationProfile ApplicationProfile = ApplicationProfileStore.getApplicationProfile(this, false);
        if (ApplicationProfile != null) {
            if (ApplicationProfile.getUiPackage()!=null){
                sbLogInfo.append(", UI: " + ApplicationProfile.getUiPackage().getVersionName());
            }
            if (ApplicationProfile.getUserProfile()!=null){
                sbLogInfo.append( ", Culture: " + ApplicationProfile.getUserProfile().getCulture());
            }
        }
        sbLogInfo.append( "\n");
        return sbLogInfo.toString();
    }

    /**
     * Returns a boxed summary of manufacturer, model, release, SDK level and hardware, followed by
     * every declared field of Build, read by reflection as name = value lines.
     */
    public static String getDeviceInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append(
                "************* "+ "Log Head"+ " ****************\n"+
                "Device Manufacturer: " + Build.MANUFACTURER + "\n"+
                "Device Model       : " + Build.MODEL + "\n" +
                "Android Version    : " + Build.VERSION.RELEASE + "\n"+
                "Android SDK        : " + Build.VERSION.SDK_INT + "\n" +
                "Android HARDWARD   : " +Build.HARDWARE+"\n"+
                "************* "+ "Log Head"+ " ****************\n\n");
        sb.append("手机参数信息《-------------**********START***********--------------》\r\n");
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // get(null) reads a static value; a field that fails to read is logged under the
                // ALC tag and skipped, so the listing continues.
                Object value = field.get(null);
                sb.append(field.getName() + " = " + (value != null ? value.toString() : "null") + "\r\n");

            } catch (IllegalArgumentException e) {
                Log.e("ALC","获取设备参数失败: " + field.getName() + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.e("ALC","获取设备参数失败: " + field.getName() + e.getMessage());
            }
        }
        sb.append("手机参数信息《----------------**********END***********--------------》\r\n\r\n\r\n");
        return sb.toString();
    }

    /**
     * 日志文件名为 时间戳 + ".log"；不是这种文件、名称无法解析或超过三天未修改的都视为过期
     */
    public static boolean isExpiredLogFile(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return true;
        }
        try {
            // The last four characters are cut off and the rest must parse as a long; a name
            // shorter than four characters makes substring throw, which is caught like any other
            // parse failure.
            Long.parseLong(file.getName().substring(0, file.getName().length() - 4));
        } catch (Exception e) {
            return true;
        }
        // 259200000 ms is 3 × 24 × 3600 × 1000, so three days, measured from lastModified and not
        // from the time in the name.
        return System.currentTimeMillis() - file.lastModified() > 259200000L;
    }

    public static final int defaultValue = 0;

    /**
     * Returning null means clients cannot bind; the collector works only as a started service.
     */
    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onCreate() {
        super.onCreate();
        errorLogStore = FileCache2.getInstance(AppLogsCollector.this, "APP_ERROR_LOG");
        appInstance = com.draronex.appcore.AppCore.instance;
        Log.i("ALC","app logs collector on create...s1" );

        // 注册异常捕获器
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The old handler is read before this one is installed, so uncaughtException can chain to
        // it.
        Thread.setDefaultUncaughtExceptionHandler(this);
        Log.i("ALC","app logs collector on create...s2: " );
		// Both tasks share ExecutorHolder.EXECUTOR; thenRunAsync starts the second only after the
		// first completes without an exception, and onCreate returns without waiting for either.
		CompletableFuture.runAsync(new AppLogsTask(AppLogsCollector.this, 0), ExecutorHolder.EXECUTOR)
				.thenRunAsync(new AppLogsTask(AppLogsCollector.this, 1), ExecutorHolder.EXECUTOR);


        Log.i("ALC","app logs collector on create...s3: " );
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.i("ALC","app logs collector on destroy..." );
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        StringWriter sw = null;
        PrintWriter pw = null;
        try {
            // 准备异常堆栈信息
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // 标记当前日志文件已发生异常
            if(TextUtils.isEmpty(currentLogName) == false && errorLogStore != null) {
                errorLogStore.writeFlag(currentLogName);
            }

            // 构建异常日志内容
            StringBuffer exceptionLog = new StringBuffer();
            exceptionLog.append("------------------------- Uncaught Exception -------------------------\n");
            exceptionLog.append(sw.toString());
            exceptionLog.append("------------------------- Uncaught Exception -------------------------\n");
            // 写入日志文件
            writeLine(exceptionLog.toString());
            // writeLine flushes, so the trace is in the log file before control passes on; the
            // trace is also printed to standard error.
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // 关闭流资源
            FileUtils.closeQuietly(sw);
            FileUtils.closeQuietly(pw);
        }
        // Chains to the earlier handler when there is one other than this collector; otherwise the
        // process is killed and, as a fallback, exited with status 10.
        if (previousHandler != null && previousHandler != this) {
            previousHandler.uncaughtException(t, e);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    /**
     * Zips all log files that AppLogsFileFilter accepts into one archive in the same directory,
     * and deletes the originals only when compression reports success.
     */
    public final void packAndCompressLogs() {
        Log.i("ALC", "pack & compress app logs file start..." );
        File logsDir = new File(AppLogPaths.appLogsDir(this));
        // 获取日志文件的所有子项
        AppLogsFileFilter filter = new AppLogsFileFilter(this, 0);
        File[] files =  logsDir.listFiles(filter);
        // 如果没有日志文件，直接返回
        if (CollectionUtils.isEmptyArray(files) ) {
            Log.i("ALC", "pack & compress app logs file count...0" );
            return;
        }
        Log.i("ALC", "pack & compress app logs file count: "+files.length );

        try {
            // The archive is named after the first listed file; for example, 1700000000000.log
            // becomes 1700000000000.zip.
            String zipName = files[0].getName().replace(".log", ".zip");

            // A false result leaves the logs and their flags untouched; an IOException is caught
            // below and logged.
            if (NameDecoder.compress(Arrays.asList(files),new File(logsDir,zipName))){
                boolean isItException = false;
                for (File f : files) {
                    FileUtils.deleteFile(f.getPath());
                    //App 是否因为错误关闭导致的该日志文件
                    if (errorLogStore !=null && !isItException && errorLogStore.readObject(f.getName())!=null) {
                        // After the first flagged log is found, the check is skipped for the
                        // remaining files.
                        errorLogStore.delete2(f.getName());
                        isItException = true;
                    }
                }

                // Carries the crash mark over to the zip, so the archive still records that one of
                // its logs ended in a crash.
                if (isItException && errorLogStore !=null) {
                    errorLogStore.writeFlag(zipName);
                }
            }
        } catch (IOException exp) {
            // 记录压缩失败
            Log.i("ALC", "pack & compress app logs file fail: " + exp.getMessage() );
        }

        Log.i("ALC", "pack & compress app logs file end..." );
    }
}
