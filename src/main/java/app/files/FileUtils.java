/*
 * Copies, moves, deletes, hashes, reads and writes files and directories on Android storage
 * through static helpers that report failure by returning null, false or 0 and printing the stack
 * trace instead of throwing. The copy and write helpers share closeQuietly for releasing streams,
 * and ensureDirectory and createFileWithParents for creating missing folders before a file is
 * opened. Asset extraction reads from the APK's AssetManager, while the other copies go through
 * plain streams or FileChannels. Hashing is MD5, turned into hex either by DataUtils or by a local
 * loop.
 */
package app.files;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.UrlFormats;

import R.StringHelper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;

public final class FileUtils {

    /**
     * Returns null when the path is not a regular file or any step of reading or hashing throws.
     * The buffer size is rounded up to a whole multiple of 1024, with 0 or a negative value
     * becoming 1024; for example 1500 gives 1500/1024 = 1, then (1+1)*1024 = 2048. The digest
     * bytes are converted to text by DataUtils.bytesToHexUpper.
     */
    public static String fileMd5(File file, int bufferSize) {
        if (!file.isFile()) {
            return null;
        }
        if(bufferSize <= 0) bufferSize = 1024;
        if(bufferSize % 1024 > 0) bufferSize = (bufferSize/1024 + 1) * 1024;
        MessageDigest digest;
        FileInputStream in = null;
        byte buffer[] = new byte[bufferSize];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                digest.update(buffer, 0, len);
            }
            // The stream is also closed in finally, so this early close just means closeQuietly
            // closes it a second time.
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            closeQuietly(in);
        }
        return DataUtils.bytesToHexUpper(digest.digest());
    }

    /**
     * A null argument is ignored, and an IOException from close is printed rather than rethrown,
     * so this can be called from finally blocks without hiding the original result.
     */
    public static void closeQuietly(Closeable closeable) {
        if(closeable != null){
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The target folder is not created here, so opening the output stream fails, and null is
     * returned, when targetFolder does not exist. An existing target file is overwritten.
     */
    public static String copyAssetToFile(AssetManager manager, String assets, String targetFolder,String targetName){
        InputStream myInput = null;
        OutputStream myOutput = null;
        File target = null;
        try {
            myInput = manager.open(assets);
            target = new File(targetFolder,targetName);
            myOutput = new FileOutputStream(target);
            byte[] buffer = new byte[4096];
            int length;
            while ((length = myInput.read(buffer)) != -1) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }finally {
            if(myInput != null){
                try {
                    myInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(myOutput != null){
                try {
                    myOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Null when copying the asset failed or no target file exists afterwards.
        return target != null && target.exists() ? target.getPath() : null;
    }

    /**
     * Copies to a sibling "<asset>.temp" file first and only then renames it to the asset's name,
     * replacing any existing file, so the final path only appears once the whole copy has been
     * written. Returns the final path, or null if opening, copying or the rename fails.
     */
    public static String extractAsset(Context context, String asset, String goalFolder) {
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            myInput = context.getAssets().open(asset);
            String tempfile = asset + ".temp";
            File targetFile = new File(goalFolder, tempfile);

            // Runs after the asset has been opened, so a missing asset fails before any folder is
            // created.
            if (!isPathUsable(goalFolder)) {
                ensureDirectory(goalFolder);
            }

            myOutput = new FileOutputStream(targetFile);
            byte[] buffer = new byte[4096];
            int length;
            while ((length = myInput.read(buffer)) != -1) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();

            File finalFile = new File(goalFolder, asset);
            if(finalFile.exists()){
                finalFile.delete();
            }
            if (targetFile.renameTo(finalFile)) {
                return finalFile.getPath();
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            closeQuietly(myInput);
            closeQuietly(myOutput);
        }
    }

    /**
     * Missing parent folders of goal are created before copying. Returns goal exactly as passed in
     * on success, and null when the source is missing or an I/O error occurs.
     */
    public static String copyFileCreatingParent(String source, String goal) {
        File sourceFile = new File(source);
        if(!sourceFile.exists()) return null;

        FileInputStream  fis = null;
        FileOutputStream fos = null;

        File dest = new File(goal);
        File parent = new File(dest.getParent());
        if(!parent.exists()) parent.mkdirs();

        byte[] bytes = new byte[4096];

        int len = 0;
        try {
            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(dest);
            while((len = fis.read(bytes,0,4096)) > 0){
                if(len > 0) fos.write(bytes,0,len);
            }
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }finally {
            closeQuietly(fis);
            closeQuietly(fos);
        }
        return goal;
    }

    /**
     * Removes any existing destination and creates missing parent folders, then copies through
     * FileChannels. Errors are printed and not reported to the caller, so a missing or partial
     * copy can only be noticed by inspecting the destination.
     */
    public static void copyFile(String source, String dest) {
        File sourceFile = new File(source);

        if(!sourceFile.exists()) return;
        Log.i("FileUtils","copy file start:" + source);
        File destFile = new File(dest);
        if(destFile.exists()) destFile.delete();

        String parent = destFile.getParent();
        File parentFile = new File(parent);
        if(!parentFile.exists()) parentFile.mkdirs();

        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel current = null;
        FileChannel destination = null;
        try {
            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(destFile);

            current = fis.getChannel();
            destination = fos.getChannel();

            // A size of zero takes the first branch; the FileOutputStream has already created the
            // destination, so that branch only makes sure it exists.
            long count = current.size();

            if (count == 0) {
                if(!destFile.exists()) destFile.createNewFile();
            } else {
                // The direct buffer is the smaller of the file size and 10 MiB; a 3000-byte file
                // uses a 3000-byte buffer, a 50 MiB file uses 10 MiB and takes five or more
                // passes.
                final long sizeMB = 10 * 1024 * 1024;
                ByteBuffer buffer = ByteBuffer.allocateDirect((int) (sizeMB > count ? count : sizeMB));
                // Each pass flips the buffer so the bytes just read can be written, then clears it
                // for the next read; the loop ends when read returns -1 at end of file.
                while (current.read(buffer) > -1) {
                    buffer.flip();
                    destination.write(buffer);
                    buffer.clear();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            Log.i("FileUtils","copy file finish:" + source);
            closeQuietly(fis);
            closeQuietly(fos);
            closeQuietly(current);
            closeQuietly(destination);
        }
    }

    /**
     * Recurses into subdirectories and copies each readable regular file with copyFile, creating
     * newPath first. Returns quietly when the target cannot be created or the source cannot be
     * listed.
     */
    public static void copyDirectory(String sourcePath, String newPath) {
        try {
            File target = new File(newPath);
            if (!target.exists()) { // 如果文件夹不存在，则创建新的文件夹
                if (!target.mkdirs()) {
                    return;
                }
            }

            File sourceDir = new File(sourcePath);
            String[] file = sourceDir.list();
            if (file == null) return;
            File temp = null;
            for (String value : file) {
                // A source path with or without a trailing separator both give a correct child
                // path, while the recursive call and the target names always join with "/".
                if (sourcePath.endsWith(File.separator)) {
                    temp = new File(sourcePath + value);
                } else {
                    temp = new File(sourcePath + File.separator + value);
                }
                if (temp.isDirectory()) { // 如果是子文件夹
                    copyDirectory(sourcePath + "/" + value, newPath + "/" + value);
                } else if (!temp.exists()) {
                    continue;
                } else if (!temp.isFile()) {
                    continue;
                } else if (!temp.canRead()) {
                    continue;
                } else {
                    copyFile(temp.getAbsolutePath(), newPath + "/" + temp.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the directory and, recursively, every missing ancestor. Returns path unchanged when
     * it already exists or creation fails, but the absolute path when only the last level was
     * missing; mkdir results are not checked. A path with no parent ends in the catch and is
     * returned as given.
     */
    public static String ensureDirectory(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                return path;
            }
            if (file.getParentFile().exists()) {
                file.mkdir();
                return file.getAbsolutePath();
            }
            ensureDirectory(file.getParentFile().getAbsolutePath());
            file.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Returns true whenever no exception is thrown, including when the file already existed and
     * createNewFile created nothing.
     */
    public static boolean createFileWithParents(File file) {
        try {
            if(file.getParentFile().exists()){
                file.createNewFile();
            }else{
                ensureDirectory(file.getParentFile().getAbsolutePath());
                file.createNewFile();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false for a path that does not exist; otherwise the result of deleteFile or
     * deleteDirectory.
     */
    public static boolean deleteFileOrDirectory(String path) {
        File f = new File(path);
        if (f.exists()) {
            if(f.isFile()){
                return deleteFile(path);
            }
            return deleteDirectory(path);
        }
        return false;
    }

    /**
     * 删除一个目录（可以是非空目录）
     */
    public static boolean deleteDirectory(String path) {
        // The trailing separator is added so that the check and listing below work with the same
        // directory path whether or not the caller included one.
        if (!path.endsWith(File.separator)) {
            path = StringHelper.concat(path, File.separator);
        }
        File dirFile = new File(path);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        File[] files = dirFile.listFiles();
        // Files and subdirectories are removed depth-first; the first failure stops the loop,
        // leaves the remaining entries in place and makes the whole call return false. Entries
        // that are neither file nor directory are skipped.
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    flag = deleteFile(files[i].getAbsolutePath());
                    if (!flag)
                        break;
                } else if (files[i].isDirectory()) {
                    flag = deleteDirectory(files[i]
                            .getAbsolutePath());
                    if (!flag)
                        break;
                }
            }
        }
        if (!flag)
            return false;
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only regular files are deleted; a directory or a missing path gives false.
     */
    public static boolean deleteFile(String filePath) {
        File f = new File(filePath);
        if (f.exists() && f.isFile()) {
            return f.delete();
        }
        return false;
    }

    /**
     * An empty or null path is treated as unusable; otherwise the answer comes from
     * StringHelper.fileExists.
     */
    public static boolean isPathUsable(String pathUrl){
        boolean result = false;
        if(!TextUtils.isEmpty(pathUrl)){
            result = StringHelper.fileExists(pathUrl);
        }
        return result;
    }

    /**
     * Returns null both when the directory cannot be listed and when no entry passes the
     * PrefixSuffixFilter, never an empty array.
     */
    public static File[] listFilesMatching(String parent,String prefix, String suffix){
        File pf = new File(parent);
        File[] files = pf.listFiles(new PrefixSuffixFilter(prefix, suffix));
        if (files == null || files.length == 0) {
            return null;
        }
        return files;
    }

    /**
     * The byte count comes from FileInputStream.available(). Unit 1 gives bytes, 2 KiB, 3 MiB and
     * 4 GiB; any other unit returns 0. Each value is formatted with the "#.00" pattern and parsed
     * back, so 1536 bytes with unit 2 is 1536/1024 = 1.5, formatted as "1.50", returned as 1.5.
     */
    public static double getFileSizeIn(int unit,String path){
        File file = new File(path);
        if(!file.exists()){
            return 0;
        }
        long longSize = 0;
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                longSize = fis.available();
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if(fis != null){
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if(longSize == 0){
            return 0;
        }

        double size = 0.0;

        NumberFormat fromat = UrlFormats.createDecimalFormat("#.00");
        switch (unit){
            case 1://B
                size = Double.valueOf(fromat.format((double) longSize));
                break;
            case 2://K
                size = Double.valueOf(fromat.format(longSize/1024.00));
                break;
            case 3://M
                size = Double.valueOf(fromat.format(longSize/1024.00/1024.00));
                break;
            case 4://G
                size = Double.valueOf(fromat.format(longSize/1024.00/1024.00/1024.00));
                break;
        }
        return size;
    }

    /**
     * Walks the tree depth-first, adding regular files (never directories) to target and passing
     * the same list into each recursive call. A null target is replaced with a new list, which is
     * then returned.
     */
    public static ArrayList listFiles(String path, ArrayList target){
        if(target == null){
            target = new ArrayList();
        }
        if(TextUtils.isEmpty(path)){
            return target;
        }
        File root = new File(path);
        if(!root.exists()){
            return target;
        }

        File[] files = root.listFiles();
        if(files == null || files.length == 0){
            return target;
        }

        for(File sub : files){
            if(sub.isDirectory()){
                listFiles(sub.getAbsolutePath(), target);
            }else{
                target.add(sub);
            }
        }
        return target;
    }

    /**
     * Encodes each digest byte as two lowercase hex digits, giving 32 characters; the string's
     * bytes come from the platform default charset.
     */
    public static String md5String(String dataPair) {
        // falls back to the input when MD5 is unavailable
        String result = dataPair;
        try {
            StringBuilder builder = new StringBuilder();
            byte[] bytesOfStr = MessageDigest.getInstance("MD5").digest(dataPair.getBytes());
            for (byte bytesOfMessageDigest : bytesOfStr) {
                int d = bytesOfMessageDigest;
                // Java bytes are signed, so a negative value is lifted into 0..255; byte -1
                // becomes 255, written "ff".
                if (d < ZERO) {
                    d += 256;
                }
                // Values below 16 get a leading zero so every byte takes two characters; 10
                // becomes "0a".
                if (d < 16) {
                    builder.append("0");
                }
                builder.append(Integer.toHexString(d));
            }
            result = builder.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return result;
    }
    /**
     * Used by md5String as the lower bound in its sign check.
     */
    public static final int ZERO = 0x0000;

    /**
     * Returns null when the file does not exist. Reading stops at end of file or at the first
     * empty line, so lines after an empty one are not returned; read errors are swallowed and the
     * lines read so far are returned.
     */
    public static LinkedList readLines(String path){
        LinkedList lines = new LinkedList();
        File file = new File(path);
        if(!file.exists()) return null;

        BufferedReader bis = null;
        Reader reader = null;
        try {
            reader = new FileReader(file);
            bis = new BufferedReader(reader);
            String line;
            while (true){
                line = bis.readLine();
                if(TextUtils.isEmpty(line)) break;
                lines.add(line);
            }
        } catch (Exception e) {
        }finally {
            if(bis != null){
                try{
                    bis.close();
                }catch (IOException e){
                }
            }
            if(reader != null){
                try{
                    reader.close();
                }catch (IOException e){
                }
            }
        }
        return lines;
    }

    /**
     * An empty encoding defaults to UTF-8. Returns null when the file is missing or reading fails,
     * and "" when available() reports zero bytes.
     */
    public static String readText(File f,String encoding){
        if(TextUtils.isEmpty(encoding)){
            encoding = "UTF-8";
        }
        if(!f.exists()) return null;
        InputStream fis = null;
        String result = null;
        try {
            fis = new FileInputStream(f);
            int size = fis.available();
            if(size == 0){
                return "";
            }
            // The whole content is taken in a single read of available() bytes.
            byte[] data = new byte[size];
            fis.read(data);
            result = new String(data,encoding);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            closeQuietly(fis);
        }
        return result;
    }

    /**
     * Moves source to a temporary name made by appending a fixed suffix to target, then to target
     * itself. Only the second rename's result is returned.
     */
    public static boolean renameViaTemp(String source, String target){
        String temp = StringHelper.concat(target,"lxh");
        File zipFile = new File(source);
        File intermediate = new File(temp);
        File targetFile = new File(target);
        zipFile.renameTo(intermediate);
        return intermediate.renameTo(targetFile);
    }

    /**
     * Does nothing for empty paths or identical names; the rename result is not reported.
     */
    public static void renameFile(String origin, String goal){
        if(TextUtils.isEmpty(origin) || TextUtils.isEmpty(goal)) return;
        if(origin.equals(goal)) return ;
        File file = new File(origin);
        File target = new File(goal);
        file.renameTo(target);
    }

    /**
     * Overwrites any existing file at path. The caller's stream is closed in every case, so it
     * cannot be reused afterwards. Returns path on success and null on an I/O error.
     */
    public static String writeStreamToFile(InputStream ins, String path){
        byte[] bytes = new byte[4096];
        File file = new File(path);
        if(file.exists()){
            file.delete();
        }
        FileOutputStream fos = null;
        int len = 0;
        try {
            fos = new FileOutputStream(file);
            while((len = ins.read(bytes,0,4096)) > 0){
                fos.write(bytes,0,len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }finally {
            closeQuietly(ins);
            closeQuietly(fos);
        }
        return path;
    }

    /**
     * Null content writes an empty string and an empty encoding defaults to UTF-8. Missing files
     * and parent folders are created first. append chooses between adding to the end and replacing
     * the file. Returns true only if writing and flushing succeed.
     */
    public static boolean writeString(String path, String content,String encoding,boolean append){
        if(TextUtils.isEmpty(path)) {
            return false;
        }
        if(content == null){
            content = "";
        }
        if(TextUtils.isEmpty(encoding)){
            encoding = "UTF-8";
        }
        if(!isPathUsable(path)){
            if(!createFileWithParents(new File(path))){
                return false;
            }
        }
        FileOutputStream fos = null;
        OutputStreamWriter fws = null;
        try {
            fos = new FileOutputStream(path,append);
            fws = new OutputStreamWriter(fos,encoding);
            fws.write(content);
            fws.flush();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // Both the raw stream and the writer are closed; flush has already pushed the encoded
            // text through to the file.
            closeQuietly(fos);
            closeQuietly(fws);
        }

        return false;
    }

    /**
     * Always replaces the file's content. Returns false for an empty path, null data, failed file
     * creation or any write error.
     */
    public static boolean writeBytes(String path, byte[] data){
        if(TextUtils.isEmpty(path) || data == null) {
            return false;
        }
        if(!isPathUsable(path)){
            if(!createFileWithParents(new File(path))){
                return false;
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path,false);
            fos.write(data);
            fos.flush();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            closeQuietly(fos);
        }

        return false;
    }
}
