/*
 * Builds one shared log task in a static initializer that runs once, on first access to the class.
 * It sets the task's queue, its log directory under the external files dir, and a header holding
 * device and app details. It then trims an oversized log file and starts a ProfileLoader thread
 * with the task before publishing it in logger.
 */
package app.log;

import app.files.FileUtils;

import app.ota.OtaUpdateTask;

import app.tasks.ProfileLoader;

import android.os.Build;

import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.DeviceCompat;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

public abstract class LogSession {
    public static final OtaUpdateTask logger;

    static {
        OtaUpdateTask instance = new OtaUpdateTask();
        instance.primary = new LinkedBlockingDeque<>();
        instance.secondary = "";
        instance.owner = null;
        StringBuilder header = new StringBuilder();
        // The builder is attached before it is filled; the task holds the same object, so the text
        // appended below is still visible through it.
        instance.owner = header;
        instance.secondary = String.valueOf(AppContextProvider.getContext().getExternalFilesDir(null)) + File.separator + "Diagnosis" + File.separator + "Logs";


        String deviceID = DeviceCompat.getDeviceId(AppContextProvider.getContext());
        String serialNo = DeviceCompat.getSerialNo(AppContextProvider.getContext());
        String deviceModel = DeviceCompat.getModel(AppContextProvider.getContext());
        String modelSuffix = DeviceCompat.getPackageSuffix(AppContextProvider.getContext());
        String appVersion = AppUtils.getVersionName(AppContextProvider.getContext());
        int versionCode = AppUtils.getVersionCode(AppContextProvider.getContext());

        // Header layout: a rule line, one key=value line per detail, a second rule and two blank
        // lines.
        header.append("=====================================================").append("\n").append("deviceID=").append(deviceID).append("\n").append("serialNo=").append(serialNo).append("\n").append("model=").append(deviceModel).append("\n").append("appModel=").append(modelSuffix).append("\n").append("version=").append(appVersion).append("\n").append("code=").append(versionCode).append("\n").append("systemVersion=").append(Build.VERSION.RELEASE).append("\n").append("systemLanguage=").append(Locale.getDefault().getLanguage()).append("\n").append("=====================================================").append("\n\n\n");
        FileUtils.ensureDirectory((String) instance.secondary);

        try {
            // Delete the log file once it grows past the size limit
            String logPath = instance.secondary + File.separator + "log.txt";
            // When the reported size is over 10.0, log.txt is deleted so logging starts fresh; any
            // failure here is printed and does not stop setup.
            if (FileUtils.getFileSizeIn(3, logPath) > 10.0) {
                new File(logPath).delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The thread receives the instance directly, so it does not depend on logger, which is
        // assigned afterwards.
        new Thread(new ProfileLoader(instance, 10)).start();

        // Only the size check is wrapped in try; an exception anywhere else in this block makes
        // class initialization fail.
        logger = instance;
    }

}
