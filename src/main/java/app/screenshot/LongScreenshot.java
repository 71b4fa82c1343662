/*
 * Holds the state of a long screenshot of a web view: scroll sizes, the latest captured bitmap,
 * the target view and its output path. It also holds a static lock shared with the animation
 * listener that captures on the main thread. saveBitmap writes a bitmap as a PNG to the configured
 * path, and updateScrollBar switches the view's vertical scrollbar on or off.
 */
package app.screenshot;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.engine.SystemWebView;

import app.handler.MessageHandler;
import patch.PatchManager;
import app.hotspot.BackgroundTask;

public final class LongScreenshot {
    public ScreenshotSession session;
    public BackgroundTask executor;
    public int totalHeight, stepHeight, viewHeight, scrollY;
    //截取到的图片
    public Bitmap bitmap;
    public MessageHandler listener;
    public PatchManager handler;
    //截屏用的 WebView
    public SystemWebView webView;
    //截屏图片的本地存储路径
    public String filePath;
    //锁
    public final static Object LOCK = new Object();



    public final void saveBitmap(Bitmap bitmap) {
        String path = this.filePath;
        // Without a path nothing is written and nothing is logged, and a null bitmap still reaches
        // the log line.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (bitmap != null && !TextUtils.isEmpty(path)) {
            File file = new File(path);
            Bitmap bitmap1 = Bitmap.createBitmap(bitmap);
            FileOutputStream outStr = null;
            try {
                outStr = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 does not change the output.
                bitmap1.compress(Bitmap.CompressFormat.PNG, 100, outStr);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (outStr != null) {
                    try {
                        outStr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.d("s1.d", "filePath: " + path);
    }

    public static void updateScrollBar(final LongScreenshot instance, int value) {
        View view = instance.webView;
        if (view != null) {
            boolean state = view.isVerticalScrollBarEnabled();
            // A value of 400 hides the scrollbar only while it is shown, and any other value turns
            // it on. For example, two calls with 400 turn it off and then back on.
            if (value == 400 && state) {
                view.setVerticalScrollBarEnabled(false);
            } else {
                view.setVerticalScrollBarEnabled(true);
            }
        }
    }


}
