package org.cocos2dx.lib;

import android.content.Context;

/**
 * Stand-in for the cocos2d-x downloader, which no package registry serves. The app only hands it the
 * context that the diagnosis engine's downloads would run in; this keeps it.
 */
public class Cocos2dxDownloader {
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }
}
