/*
 * Plays a frame-by-frame animation by setting each decoded frame as the activity window's
 * background. onStart resets the frame index and posts message 1987 to the HandlerMachine's
 * handler after 200 ms. handleMessage forwards each 1987 message that arrives while running and
 * not stopped to a TaskHandler, which holds the activity weakly and has this animator as its
 * target. showFrame loads the file at a given index through the DrawableLoader, shows it and
 * recycles the previous bitmap. Once onStop has dropped the activity, frames, loader and handler,
 * showFrame only recycles the current frame.
 */
package animation;

import android.graphics.drawable.BitmapDrawable;
import android.os.Message;

import app.plugin.TaskHandler;

import com.peldatix.MainActivity;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.HandlerMachine;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class FrameAnimator extends HandlerMachine {
    /**
     * This flag is separate from isRunning; while it is set, handleMessage and showFrame do
     * nothing.
     */
    public final AtomicBoolean stopped;
    public final boolean fastMode;
    /**
     * scheduleNext puts its value into arg1 of every posted message; onStop sets this field to
     * null.
     */
    public AtomicInteger frameIndex;
    public BitmapDrawable currentFrame;

    public DrawableLoader loader;
    public String[] frameFiles;
    public MainActivity activity;
    public int retryCount;
    /**
     * The value 50 assigned first is always overwritten by the constructor: 50 ms in fastMode, 30
     * ms otherwise.
     */
    public int frameDelay;
    public TaskHandler handler3;
    public volatile boolean running;
    public boolean oneShot;

    public FrameAnimator(MainActivity activity, String[] frameFiles, DrawableLoader loader) {
        frameDelay = 50;
        this.activity = activity;
        this.frameFiles = frameFiles;
        this.frameIndex = new AtomicInteger(0);
        this.loader = loader;

        // fastMode is true only when DeviceCompat reports the Wild device type.
        fastMode = DeviceCompat.getDeviceMode(activity) == DeviceCompat.DeviceType.Wild;
        if (this.fastMode) {
            this.frameDelay = 50;
        } else {
            this.frameDelay = 30;
        }

        this.retryCount = 0;
        this.running = false;
        this.stopped = new AtomicBoolean(false);
        // The TaskHandler receives the activity through a WeakReference and this animator as its
        // target.
        TaskHandler taskHandler = new TaskHandler();
        taskHandler.owner = new WeakReference<>(activity);
        taskHandler.target = this;
        this.handler3 = taskHandler;
    }

    @Override
    public final void onStart() throws Exception {
        // This is checked before super.onStart, so an empty frame list starts nothing.
        if (this.frameFiles == null || this.frameFiles.length == 0) {
            throw new Exception("no frame found.");
        }

        super.onStart();
        this.frameIndex.set(0);
        this.running = true;
        // The first frame message goes out 200 ms after start, independent of frameDelay.
        scheduleNext(200L);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // These are nulled after super.onStop. showFrame then sees the null activity and only
        // recycles the current frame.
        this.frameFiles = null;
        this.activity = null;
        this.frameIndex = null;
        this.loader = null;
        this.handler3 = null;
        System.gc();
    }

    @Override
    public final void handleMessage(Message msg) {
        // Both running and stopped are checked again just before forwarding, so a stop between the
        // checks drops the message.
        if (msg.what == 1987 && isRunning()) {
            if (!this.stopped.get()) {
                int frameIndex = msg.arg1;
                if (isRunning() && !this.stopped.get()) {
                    Message forward = handler3.obtainMessage(1987);
                    forward.arg1 = frameIndex;
                    handler3.sendMessage(forward);
                }
            }
        }
    }

    /**
     * Recycles the last shown bitmap unless it is already recycled, then drops the reference; an
     * exception from recycle is printed and currentFrame is cleared anyway.
     */
    public final void recycleFrame() {
        if (currentFrame != null) {
            try {
                if (!currentFrame.getBitmap().isRecycled()) {
                    currentFrame.getBitmap().recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentFrame = null;
        }

    }

    public static void showFrame(FrameAnimator fa, int i) {
        if (fa.activity == null) {
            fa.recycleFrame();
        }else {
            if(fa.isRunning()) {
                if (!fa.stopped.get()) {
                    BitmapDrawable shown = null;
                    BitmapDrawable tmp = null;
                    try {
                        // The background is cleared before loading, so a frame that loads as null
                        // leaves the window with no background, not the previous frame.
                        fa.activity.getWindow().setBackgroundDrawable(null);
                        tmp = (BitmapDrawable)fa.loader.load(fa.frameFiles[i]);
                        if(tmp != null) {
                            fa.activity.getWindow().setBackgroundDrawable(tmp);
                        }
                        shown = tmp;

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (tmp != null) {
                            try {
                                if (!tmp.getBitmap().isRecycled()) {
                                    tmp.getBitmap().recycle();
                                }

                            }catch (Exception ex1) {
                                ex1.printStackTrace();
                            }

                        }
                        else{
                            shown = tmp;
                        }
                    }

                    // Only a frame that was both loaded and set without an exception replaces
                    // currentFrame. The old bitmap is recycled only after the window already shows
                    // the new one.
                    if(shown != null) {
                        fa.recycleFrame();
                        fa.currentFrame = shown;
                    }

                }

            }

        }

    }

    public final void scheduleNext(long delayMillis) {
        // When not running, no message is posted, so the animation stops advancing.
        if (!isRunning()) {
            return;
        } else {
            try {
                // A delay of 0 sends the message at once instead of through sendMessageDelayed.
                Message message = this.getHandler().obtainMessage(1987);
                int index = this.frameIndex.get();
                message.arg1 = index;
                if (delayMillis == 0L) {
                    this.getHandler().sendMessage(message);
                } else {
                    this.getHandler().sendMessageDelayed(message, delayMillis);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
