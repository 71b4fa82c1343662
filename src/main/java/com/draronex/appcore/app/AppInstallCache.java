/*
 * Keeps deferred installs in a JSON array in a "delay.install" file in the profile directory,
 * loaded once when the object is built. The file holds at most one entry, because addItem replaces
 * the whole list before saving. Removing the last entry deletes the file instead of writing an
 * empty list.
 */
package com.draronex.appcore.app;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppInstallCache {
    private Context context;
    private String delayInstallCacheFile;
    private List<DownloadAndInstallParameter> allItems;

    public AppInstallCache(Context context){
        this.context = context;
        delayInstallCacheFile = ProfileFileManager.getProfileDir(context);
        delayInstallCacheFile += "/delay.install";
        allItems = new ArrayList<>();
        loadAllItems();
    }

    /**
     * Clears the list first, so only the newest deferred install is kept.
     */
    public boolean addItem(DownloadAndInstallParameter cacheItem){
        allItems.clear();
        allItems.add(cacheItem);
        sync();
        return true;
    }

    public boolean removeItem(String remoteUrl){
        DownloadAndInstallParameter item = null;
        for(DownloadAndInstallParameter parameter : allItems){
            // Compares with the stored URL, so only the first match is removed.
            if(parameter.getUrl().equals(remoteUrl)){
                item = parameter;
                break;
            }
        }
        if(item != null){
            allItems.remove(item);
            if(allItems.size() == 0) {
                FileUtils.delete(delayInstallCacheFile);
            }
            else {
                sync();
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the live list, so changes made by callers skip the file until the next sync.
     */
    public List<DownloadAndInstallParameter> getAllItems(){
        return allItems;
    }


    private void loadAllItems(){
        allItems.clear();
        if(!FileUtils.fileExists(delayInstallCacheFile)){
            return;
        }
        String content = FileUtils.readAllText(new File(delayInstallCacheFile), "UTF-8");
        if(TextUtils.isEmpty(content))
            return;
        // The parsed entries are copied into allItems and the temporary list is then emptied.
        List<DownloadAndInstallParameter> parameters = JSON.parseArray(content, DownloadAndInstallParameter.class);
        allItems.addAll(parameters);
        parameters.clear();
    }

    private void sync(){
        String content = JSON.toJSONString(allItems);
        // The false flag is passed so that each sync writes the full list in place of the old
        // content.
        FileUtils.writeFile(delayInstallCacheFile, content, false,"UTF-8");
    }
}
