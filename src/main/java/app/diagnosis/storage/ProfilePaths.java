/*
 * Builds the paths of profile files. profileFile uses a profile folder directly under the files
 * folder and creates it when missing. surfaceJsonFile and profileJsonFile point into
 * Diagnosis/profile, the folder that DiagnosisPaths.getConfigDir creates, and do not create it
 * themselves.
 */
package app.diagnosis.storage;

import android.content.Context;

import R.StringHelper;

import java.io.File;

/**
 * Profile 配置文件路径。
 */
public final class ProfilePaths {

    public static String profileFile(Context context, String fileName) {
        StringBuilder builder = StringHelper.newBuilderFrom(context.getFilesDir().getPath());
        String filePath;
        String profilePath = filePath = StringHelper.appendStringString(builder, File.separator, "profile");
        File file = new File(filePath);
        // mkdirs runs when the path is absent or is not a folder; the file name is then joined
        // with one separator.
        if (!file.isDirectory() || !file.exists()) {
            file.mkdirs();
        }

        return StringHelper.concatThree(profilePath, File.separator, fileName);
    }

    public static String surfaceJsonFile(Context context) {
        String filePath = context.getFilesDir().getPath();
        // Example: a files folder of "/data/x/files" gives
        // "/data/x/files/Diagnosis/profile/surface.json".
        if (filePath.endsWith("/")) {
            filePath = filePath + "Diagnosis/profile";
        } else {
            filePath = filePath + "/Diagnosis/profile";
        }

        return StringHelper.appendStringString(new StringBuilder(), filePath, "/surface.json");
    }

    public static String profileJsonFile(Context context) {
        StringBuilder builder = new StringBuilder();
        String filePath = context.getFilesDir().getPath();
        if (filePath.endsWith("/")) {
            filePath = filePath + "Diagnosis/profile";
        } else {
            filePath = filePath + "/Diagnosis/profile";
        }

        return StringHelper.appendStringString(builder, filePath, "/profile.json");
    }
}
