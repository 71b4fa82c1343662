package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * UI code 7: a folder listing for file selection.
 */
public class FileMessage implements Serializable {
    public String title;
    public String prompt;
    public String folderPath;
    public String defaultValue;
    public FileItem[] items;
    public String[] mustSelectedFiles;
    public boolean canInput;
    public boolean canMultiSelected;
    public boolean notifyWhenSelectFile;
    public boolean selectAll;

    public static class FileItem implements Serializable {
        public String name;
        public boolean isFolder;
    }
}
