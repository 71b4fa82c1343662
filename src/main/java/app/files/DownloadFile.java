/*
 * Manages the local output file and saved progress of a resumable download. load either restores a
 * DownloadInfo saved as JSON in a sidecar file (target path plus "~"), or takes the given info for
 * a fresh start and creates its directory. Bytes go through the RandomAccessFile opened by open
 * (the target itself) or openTemp (target plus ".temp", which commit later moves over the target).
 * write places each chunk at the offset held in currentSize and then advances it. save persists
 * that progress or removes the sidecar once the download is complete, and open or openTemp must
 * run before write.
 */
package app.files;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import io.netty.util.internal.StringUtil;

import R.StringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class DownloadFile {

    /**
     * Null until open or openTemp succeeds; write dereferences it, and both openers replace it.
     */
    public RandomAccessFile file = null;

    /**
     * Progress record whose currentSize doubles as the write offset and is what save persists.
     */
    public DownloadInfo info;

    /**
     * Directory part of the target, as returned by resolvePath.
     */
    public String path;

    public static DownloadFile load(DownloadInfo info) {
        // An invalid info yields null even when a sidecar exists for its target path.
        if(!info.isValid()){
            return null;
        }
        {
            var fileName = info.getTargetPath() + "~";
            // When a sidecar exists, its JSON replaces the passed info entirely; any read or parse
            // failure returns null instead of starting fresh.
            if(StringHelper.fileExists(fileName)){
                FileInputStream fis = null;
                try  {
                    fis = new FileInputStream(fileName);
                    int len = 0;
                    // The whole sidecar is read in one call, into a buffer sized from available().
                    len = fis.available();
                    var buffer = new byte[len];
                    fis.read(buffer, 0, len);
                    var string = new String(buffer, "UTF-8");
                    var ret = new DownloadFile();
                    ret.info = JSON.parseObject(string, DownloadInfo.class);
                    // resolvePath may rewrite the restored target path when it names a directory.
                    ret.path = resolvePath(ret.info);
                    return ret;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if(null != fis) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }
        }
        // Reached only when no sidecar exists; info already passed the check at the top.
        if (info.isValid()) {
            var ret = new DownloadFile();
            ret.info = info;
            ret.path = resolvePath(ret.info);
            {
                // Only the directory is created here; open or openTemp creates the file itself.
                var downloads = new File(ret.path);
                if(!downloads.exists()) {
                    downloads.mkdirs();
                }
            }
            return ret;
        }
        return null;
    }

    public static String resolvePath(DownloadInfo info) {
        var path = "";
        var pathFile = new File(info.getTargetPath());
        if (pathFile.isDirectory()) {
            path = pathFile.getPath();
            info.setTargetPath(StringHelper.newBuilderTwo(path, "/").append(fileNameFromUrl(info.getUrl())).toString());
        } else {
            path = pathFile.getParent();
        }
        return path;
    }
    
    public static String fileNameFromUrl(String url) {
        String name;
        if (StringUtil.isNullOrEmpty(url)) {
            name = null;
        } else {
            if (url.lastIndexOf("?") > 0) {
                url = url.substring(0, url.lastIndexOf("?"));
            }
            name = url.substring(url.lastIndexOf("/") + 1);
        }
        if (name != null) {
            try {
                name = new File(URLDecoder.decode(name, "UTF-8")).getName();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return name;
    }

    /**
     * Opens read-write without truncating, so existing bytes remain and write can resume at
     * currentSize; returns false on IOException.
     */
    public final synchronized boolean open()
    {
        try {
            var file = new File(info.getTargetPath());
            if(!file.exists()) {
                FileUtils.createFileWithParents(file);
            }

            this.file = new RandomAccessFile(file,"rw");
            return true;
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public final synchronized boolean openTemp()
    {
        try {
            if(null == info || TextUtils.isEmpty(info.getTargetPath())) {
                return false;
            }
            // A leftover temp file is deleted first so an earlier partial copy is not reused.
            var tempFile = new File(info.getTargetPath() + ".temp");
            if(tempFile.exists()) {
                FileUtils.deleteFileOrDirectory(tempFile.getPath());
            }

            file = new RandomAccessFile(tempFile, "rw");

            return true;
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The original target is deleted before the temp file is renamed onto its name.
     */
    public final synchronized void commit() {
        if(null == info || TextUtils.isEmpty(info.getTargetPath()))  {
            return;
        }
        var originalName = info.getTargetPath();
        var tempName = originalName + ".temp";
        FileUtils.deleteFileOrDirectory(originalName);
        FileUtils.renameViaTemp(tempName, originalName);
        FileUtils.isPathUsable(originalName);
    }
    /**
     * Writes the same sidecar that load reads; once currentSize reaches totalSize the sidecar is
     * removed, so a finished download is not restored. Otherwise the file is overwritten, not
     * appended.
     */
    public final synchronized void save() {
        var path = this.info.getTargetPath() + "~";
        // 根据进度，删除或者保存文件。
        if (this.info.getCurrentSize() >= this.info.getTotalSize()) {
            var tmpFile = new File(path);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        } else {
            FileOutputStream fos = null;
            try {
                var string = JSON.toJSONString(this.info);
                var buffer = string.getBytes("UTF-8");
                fos = new FileOutputStream(path, false);
                fos.write(buffer);
                fos.flush();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(null != fos){
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Silently ignores the call when info is invalid or len exceeds the array. Example:
     * currentSize 1000, len 500 writes bytes 1000 to 1499 and sets currentSize to 1500; on
     * IOException currentSize stays unchanged and the exception is rethrown.
     */
    public final synchronized void write(int len,byte[] bytes) throws IOException
    {
        if(!info.isValid()) {
            return;
        }

        if(len > bytes.length)
            return;

        var nowLength = this.info.getCurrentSize();
        try {
            file.seek(nowLength);
            file.write(bytes,0,len);
            this.info.setCurrentSize(nowLength + len);
        } catch(IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

}
