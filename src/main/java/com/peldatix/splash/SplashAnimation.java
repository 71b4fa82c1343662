/*
 * Plays a splash animation by showing image frames one after another as the activity window
 * background. Each frame takes two hops: play posts message 0x7cb carrying the frame index to the
 * ScheduleMachine handler, handleMessage relays it to SplashHandler, and SplashHandler draws the
 * frame, advances the shared index and calls play with the next delay. Running and paused checks
 * at every hop let stop or pause end the chain, because a dropped message schedules nothing
 * further.
 */
package com.peldatix.splash;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.ScheduleMachine;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SplashAnimation extends ScheduleMachine {
    private Activity activity;
    private String[] frameFiles;
    private AtomicInteger frameIndex;
    /**
     * Delay between frames in milliseconds; the constructor replaces the initial value with 50 on
     * Wild devices and 30 on all others.
     */
    private int FRAME_INTERVAL = 50;
    private int firstTimeFirstFrameInterval; //第一次播放，第一帧，和第二帧之间的间隔
    private volatile boolean isBetweenFirstAndSecondFrame; //源自上述，首次第一篇设定为true，之后就是false
    private DrawableProvider drawableProvider;
    private BitmapDrawable lastBitmapDrawable;
    private SplashHandler handler;
    private boolean isWildDevice;
    private AtomicBoolean paused;

    public SplashAnimation(Activity activity, String[] frameFiles, DrawableProvider drawableProvider) {
        this.activity = activity;
        this.frameFiles = frameFiles;
        this.frameIndex = new AtomicInteger(0);
        this.drawableProvider = drawableProvider;
        this.isWildDevice = DeviceCompat.getDeviceMode(activity) == DeviceCompat.DeviceType.Wild;
        FRAME_INTERVAL = this.isWildDevice ? 50 : 30;
        this.firstTimeFirstFrameInterval = 0;
        this.isBetweenFirstAndSecondFrame = false;
        this.paused = new AtomicBoolean(false);
        handler = new SplashHandler(activity, this);
    }

    /**
     * Rejects a null or empty frame list before starting, so the index arithmetic later never
     * works on zero frames.
     */
    @Override
    protected void onStart() throws Exception {
        if (frameFiles == null || frameFiles.length == 0) {
            throw new Exception("no frame found.");
        }
        super.onStart();
        frameIndex.set(0);

        // The first message waits 200 ms before frame 0 is drawn; the flag then makes the gap
        // after frame 0 use firstTimeFirstFrameInterval.
        isBetweenFirstAndSecondFrame = true;
        play(200);
    }

    @Override
    protected void onStop() {
        super.onStop();
        frameFiles = null;
        activity = null;
        frameIndex = null;
        drawableProvider = null;
        handler = null;
        System.gc();
    }

    /**
     * Sets only the flag; each pending message checks it and returns without posting another, so
     * the frame chain ends at its next hop.
     */
    public void pause() {
        paused.set(true);
    }

    public void setFirstTimeFirstFrameInterval(int firstTimeFirstFrameInterval) {
        // Negative values are ignored, so passing -1 keeps the previous value; 0 makes the second
        // frame follow the first with no delay.
        if (firstTimeFirstFrameInterval >= 0) {
            this.firstTimeFirstFrameInterval = firstTimeFirstFrameInterval;
        }
    }

    public int getFirstTimeFirstFrameInterval() {
        return this.firstTimeFirstFrameInterval;
    }

    /**
     * The handler's weak reference is replaced as well, because SplashHandler drops every message
     * whose referenced activity is gone.
     */
    public void changeActivity(Activity activity) {
        this.activity = activity;
        if (handler != null) {
            handler.weakReference = new WeakReference(activity);
        }
    }

    @Override
    protected void handleMessage(Message message) {
        // Runs on the schedule handler and draws nothing itself; it relays the frame index to
        // SplashHandler, which draws on the thread that constructed the animation.
        if (message.what == 0x7cb) {
            if (isRunning() && !paused.get()) {
                playOnUiThread(message.arg1);
            }
        }
    }

    private void play(long delay) {
        if (!isRunning())
            return;

        try {
            Message message = getScheduleHandler().obtainMessage(0x7cb);
            message.arg1 = frameIndex.get();
            if (delay == 0) {
                getScheduleHandler().sendMessage(message);
            } else {
                getScheduleHandler().sendMessageDelayed(message, delay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playOnUiThread(int frame) {
        if (isRunning() && !paused.get()) {
            Message message = handler.obtainMessage(0x7cb);
            message.arg1 = frame;
            handler.sendMessage(message);
        }
    }

    private void drawFrame(int index) {
        if (activity == null) {
            closeLastFrameStream();
            return;
        }
        if (!isRunning() || paused.get())
            return;

        BitmapDrawable drawable = null, tmp = null;
        try {
            activity.getWindow().setBackgroundDrawable(null);
            tmp = (BitmapDrawable) drawableProvider.getDrawable(frameFiles[index]);
            if (tmp != null) {
                activity.getWindow().setBackgroundDrawable(tmp);
                drawable = tmp;
            }

        } catch (Exception e) {
            e.printStackTrace();
            drawable = null;
            if (tmp != null) {
                try {
                    if (!tmp.getBitmap().isRecycled()) {
                        tmp.getBitmap().recycle();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // The previous bitmap is recycled only after the new frame is already the window
        // background, so the window never holds a recycled bitmap; if loading failed, the previous
        // frame stays tracked.
        if (drawable != null) {
            closeLastFrameStream();
            lastBitmapDrawable = drawable;
        }
    }

    public void closeLastFrameStream() {
        if (lastBitmapDrawable != null) {
            try {
                if (!lastBitmapDrawable.getBitmap().isRecycled()) {
                    lastBitmapDrawable.getBitmap().recycle();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            lastBitmapDrawable = null;
        }
    }

    /**
     * Draws frames on the looper of the thread that built the animation, holding the activity only
     * weakly so that a destroyed activity can be collected.
     */
    private static class SplashHandler extends Handler {
        private WeakReference weakReference;
        private SplashAnimation splashAnimation;

        private SplashHandler(Activity activity, SplashAnimation splashAnimation) {
            super();
            weakReference = new WeakReference(activity);
            this.splashAnimation = splashAnimation;
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected, the message goes to the base Handler and no
            // further frame is scheduled.
            if (weakReference == null || weakReference.get() == null || splashAnimation == null) {
                super.handleMessage(msg);
                return;
            }
            if (msg.what == 0x7cb) {
                try {
                    if (!splashAnimation.isRunning() || splashAnimation.paused.get())
                        return;
                    splashAnimation.drawFrame(msg.arg1);
                    if (!splashAnimation.isRunning() || splashAnimation.paused.get())
                        return;
                    splashAnimation.frameIndex.incrementAndGet();
                    // With 10 frames, drawing index 9 raises the counter to 10, which resets it to
                    // 0; on non-Wild devices, playing then loops from frame 0 until stop or pause.
                    if (splashAnimation.frameIndex.get() >= splashAnimation.frameFiles.length) {
                        splashAnimation.frameIndex.set(0);
                        if (splashAnimation.isWildDevice) {
                            // wild devices play the frames only once
                            return;
                        }
                    }

                    // The flag is true only for the first frame after onStart, so the gap between
                    // frames 0 and 1 is firstTimeFirstFrameInterval and every later gap is
                    // FRAME_INTERVAL.
                    if (!splashAnimation.isBetweenFirstAndSecondFrame) {
                        splashAnimation.play(splashAnimation.FRAME_INTERVAL);
                    } else {
                        splashAnimation.isBetweenFirstAndSecondFrame = false;
                        splashAnimation.play(splashAnimation.firstTimeFirstFrameInterval);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    splashAnimation.stop();
                }
            }
            super.handleMessage(msg);
        }
    }
}
