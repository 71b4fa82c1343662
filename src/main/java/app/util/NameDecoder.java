package app.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Entry names of package archives and the zip files the app writes of its logs and events.
 */
public class NameDecoder {

    /**
     * The name a database entry (*.mdb) is extracted under: its file name upper-cased, its folders
     * kept, as DeviceUtils.unzipFile does ("data/a.mdb" gives "data/A.MDB").
     */
    public static String decode(String entryName) {
        int slash = entryName.lastIndexOf('/');
        return entryName.substring(0, slash + 1) + entryName.substring(slash + 1).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Writes the files, each under its own name, into the zip file, which is replaced. Returns
     * whether every file was written; files that do not exist are skipped.
     */
    public static boolean compress(List<File> files, File zip) throws IOException {
        if (files == null || zip == null) {
            return false;
        }
        File parent = zip.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        byte[] buffer = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip, false))) {
            for (File file : files) {
                if (file == null || !file.isFile()) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
                out.closeEntry();
            }
        }
        return true;
    }

    /** compress for file paths. */
    public static boolean zipFiles(List<String> paths, String zipPath) throws IOException {
        ArrayList<File> files = new ArrayList<>();
        for (String path : paths) {
            files.add(new File(path));
        }
        return compress(files, new File(zipPath));
    }
}
