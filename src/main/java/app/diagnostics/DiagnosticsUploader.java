/*
 * Uploads a diagnostic log file to cloud object storage. upload picks a storage folder from the
 * log type and keeps the local file's base name. uploadToOss then fills an authorization request
 * with the current session and the user's culture, and sends it to the cloud auth service named in
 * the model profile. The service's result string is returned unchanged.
 */
package app.diagnostics;

import android.text.TextUtils;

import com.draronex.appcore.AppCore;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.parameter.GetOSSAuthorizeParameter;

public final class DiagnosticsUploader {


    /**
     * 按日志类型确定 OSS 目录，上传诊断数据日志到云端
     */
    public static String upload(String fileName, String filePath) {
        String name = "";
        // The name stays empty when the only slash is the first character or there is none, e.g.
        // "/log.txt" or "log.txt", so the OSS path then ends in a slash.
        if (!TextUtils.isEmpty(filePath) && filePath.lastIndexOf("/") > 0) {
            name = filePath.substring(filePath.lastIndexOf("/") + 1);
        }
        String folder;
        if (TextUtils.isEmpty(fileName)) {
            folder = "Default";
        } else {
            // Known types map to folders: "CANKA" goes to "DiagnosisCANLogs", "DIAGNOSE" and
            // "VINSCAN" share "DiagnosisLogs", and any other type lands in "Unknown".
            switch (fileName) {
                case "DiagEvents":
                    folder = "DiagEvents";
                    break;
                case "Feedback":
                    folder = "Feedbacks";
                    break;
                case "CANKA":
                    folder = "DiagnosisCANLogs";
                    break;
                case "DIAGNOSE":
                case "VINSCAN":
                    folder = "DiagnosisLogs";
                    break;
                case "AppLog":
                    folder = "AppLogs";
                    break;
                default:
                    folder = "Unknown";
                    break;
            }
        }
        // For example, fileName "AppLog" with filePath "/sdcard/logs/a.txt" gives "AppLogs/a.txt".
        String ossPath = folder + "/" + name;
        // Uploads from this path always pass false, so they never use the client key.
        return uploadToOss(ossPath, filePath, false);
    }

    /**
     * 上传日志文件到OSS
     *
     * @param ossFilePath OSS文件名
     * @param localFile   文件路径
     * @param isApi       是否使用客户端密钥
     */
    public static String uploadToOss(String ossFilePath, String localFile, boolean isApi) {
        GetOSSAuthorizeParameter param = new GetOSSAuthorizeParameter();
        param.SessionID = AppCore.instance.packageUpdater.getValidSession();
        param.CultureInfo = AppCore.instance.settings.state.productInfo.getUserProfile().getCulture();
        param.OSSFilePath = ossFilePath;
        param.LocalFilePath = localFile;
        param.BusType = null;
        param.AccessType = "1";
        param.UseClientKey = isApi;
        // The endpoint comes from the current model profile, so where the file goes depends on the
        // product configuration.
        NetPadCloudAuthService service = new NetPadCloudAuthService(AppCore.instance.settings.state.productInfo.getModelProfile().getCloudPadServiceUri());
        return service.uploadFileToOss(param);
    }
}
