/*
 * Holds one directory listing: a parent path plus file and directory entries, with both lists
 * created empty so callers can add to them at once.
 */
package com.draronex.appcore.bralevia;

import bralevia.DirectoryEntry;
import bralevia.FileEntry;

import java.util.ArrayList;
import java.util.List;

public class BraleViaLocalModel {
    public String parentPath;
    public List<FileEntry> files;
    public List<DirectoryEntry> dirs;

    public BraleViaLocalModel() {
        files = new ArrayList<>();
        dirs = new ArrayList<>();
    }
}
