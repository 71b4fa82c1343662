/*
 * Runs at the end of a scroll animation. It captures the web view's visible area into the shared
 * screenshot object, then wakes the thread waiting on the shared lock so that thread can continue.
 */
package app.screenshot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

public final class CaptureAnimatorListener extends AnimatorListenerAdapter {
    public final LongScreenshot screenshot;

    public CaptureAnimatorListener(LongScreenshot screenshot) {
        this.screenshot = screenshot;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
    }

    // 截取当前可见区域的图片，并唤醒等待的截图线程
    @Override
    public final void onAnimationEnd(Animator animator) {
        synchronized (LongScreenshot.LOCK) {
            // The target is reached through the session, which refers back to a LongScreenshot,
            // and the captured bitmap is stored on it.
            LongScreenshot target = this.screenshot.session.screenshot;
            View view = target.webView;
            Bitmap bitmap;
            if (view == null) {
                bitmap = null;
            } else {
                // The drawing cache is switched on only for this capture and switched off again
                // right after cropping.
                view.setDrawingCacheEnabled(true);
                Bitmap drawingCache = view.getDrawingCache();
                // 左右各裁掉 18 像素
                bitmap = Bitmap.createBitmap(drawingCache, 18, 0, drawingCache.getWidth() - 36,
                        drawingCache.getHeight());
                view.setDrawingCacheEnabled(false);
            }
            // A null bitmap is stored when no web view is set, so the waiting thread can receive
            // null.
            target.bitmap = bitmap;
            Log.d("s1.d", "主线程滚动截图完毕,环境LongScreenshotRunabable继续工作");
            // notify wakes one waiting thread, and it sits inside the synchronized block because
            // Object.notify requires holding the monitor.
            LongScreenshot.LOCK.notify();
        }
    }
}
