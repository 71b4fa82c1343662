/*
 * Reads a JSON array of link items from a file path and finds the first item whose path ends with
 * a given package id. The file is read and parsed again on every lookup, and nothing is cached
 * between calls.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack.v1;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.List;

import app.files.FileUtils;

public class LinkJsonFile {

    private String jsonFile;

    public LinkJsonFile(final String jsonFile) {
        this.jsonFile = jsonFile;
    }

    public boolean exists() {
        return FileUtils.isPathUsable(jsonFile);
    }

    public LinkJsonItem getItemByPackageId(final String packageId) {
        if (TextUtils.isEmpty(packageId)) {
            return null;
        }
        final String jsonText = FileUtils.readText(new File(jsonFile), "UTF-8");
        if (TextUtils.isEmpty(jsonText)) {
            return null;
        }
        final List<LinkJsonItem> list = JSON.parseArray(jsonText, LinkJsonItem.class);
        if (list == null || list.size() == 0) {
            return null;
        }
        LinkJsonItem linkJsonItem = null;
        for (final LinkJsonItem item : list) {
            // A case-sensitive suffix test, so id "B12" matches a path ending "/AB12" as well as
            // "/B12"; the first item in file order wins.
            if (item.getPath().endsWith(packageId)) {
                linkJsonItem = item;
                break;
            }
        }
        list.clear();
        return linkJsonItem;
    }
}
