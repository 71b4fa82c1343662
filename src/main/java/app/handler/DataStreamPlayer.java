/*
 * Replays a recorded data stream file frame by frame, decoding each gzip-compressed JSON frame
 * into a CDSMessage and reporting it to a JavaScript bridge as START, FRAME or STOP events. The
 * file holds a 14-byte ASCII signature, a frame count, and then frames that each carry a
 * timestamp, the offsets of the previous and next frames, and a length-prefixed payload. onStart
 * opens the file and reports the first frame. Ticks handled by handleMessage show the loaded frame
 * paced by timestamps, playNextFrame and advanceFrame read frames in sequence, and seekToFrame
 * walks the offset chain. The lifecycle, tick, read and seek methods lock on the player, so the
 * file position, currentFrame and frameIndex change under one lock.
 */
package app.handler;

import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.peldatix.DiagnosticEventBridge;
import com.peldatix.JavascriptEvent;
import com.orhanobut.logger.Logger;
import com.draronex.appcore.datastreamplay.DataStreamFrame;
import com.draronex.appcore.datastreamplay.DataStreamPlayerNotification;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.HandlerMachine;
import app.util.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DataStreamPlayer extends HandlerMachine {
    public RandomAccessFile raf;

    public DiagnosticEventBridge listener;

    /**
     * Wall-clock time at which the last frame was shown, used with lastFrameTimestamp to pace the
     * next one.
     */
    public long lastPlayTimeMillis;
    /**
     * True from construction until onStart finishes, whether or not the open succeeded;
     * resumePlayback and advanceFrame poll it every 15 ms.
     */
    public AtomicBoolean busy;
    /**
     * Only when this is true does onStop send its STOP event to the listener.
     */
    public boolean notifyOnStop;
    /**
     * Recorded timestamp of the frame last shown; zero means none yet, which makes handleMessage
     * show without waiting.
     */
    public long lastFrameTimestamp;
    /**
     * Set while seekToFrame runs; handleMessage then stops scheduling further ticks.
     */
    public AtomicBoolean seeking;

    public File file;
    public DataStreamFrame currentFrame;

    /**
     * Number of frames read so far, and so the one-based position of currentFrame; playback ends
     * when it reaches frameCount.
     */
    public volatile int frameIndex;
    /**
     * Frame total taken from the file header, read right after the signature.
     */
    public volatile int frameCount;
    public DataStreamPlayerNotification notification;
    /**
     * Handler on handlerThread's looper that carries the playback ticks.
     */
    public MessageHandler handler2;

    /**
     * Plays the record file at path to the listener; start() opens it and reports START with the
     * first frame, resumePlayback() then plays the rest.
     */
    public DataStreamPlayer(String path, DiagnosticEventBridge listener) {
        this.file = new File(path);
        this.listener = listener;
        this.busy = new AtomicBoolean(true);
        this.seeking = new AtomicBoolean(false);
        this.notification = new DataStreamPlayerNotification();
    }

    /**
     * Builds a STOP notification carrying only an error; onStart uses 40001 for a missing file,
     * 40002 for a bad signature and 40003 when opening throws.
     */
    public static DataStreamPlayerNotification createNotification(int errorCode, String errorText) {
        DataStreamPlayerNotification info = new DataStreamPlayerNotification();
        info.setCurrentFrameIndex(0);
        info.setErrorCode(errorCode);
        info.setErrorText(errorText);
        info.setFrameCount(0);
        info.setFrameData(null);
        info.setState("STOP");
        return info;
    }

    @Override
    public final void onStart() throws Exception {
        super.onStart();
        // The tick that advances playback runs on the machine's own thread.
        handler2 = new MessageHandler(this, handlerThread.getLooper(), 0);
        // Holding the lock while opening keeps ticks and seeks from touching raf or currentFrame
        // before they are set up.
        synchronized (this) {
            try {
                if (file.exists()) {
                    if (!readHeader()) {
                        this.notification = createNotification(40002, "record file format invalid.");
                        notifyState(this.notification);
                    } else {
                        // The frame count sits straight after the 14-byte signature that
                        // readHeader consumed.
                        frameCount = raf.readInt();
                        frameIndex = 0;
                        lastFrameTimestamp = 0;
                        seeking.set(false);
                        readFrame();
                        // frameIndex becomes 1, meaning one frame has been read, and that frame is
                        // the one reported with START.
                        frameIndex++;
                        lastFrameTimestamp = currentFrame.getTimestamp();
                        // Seeding both pacing values here makes the first tick measure its delay
                        // from the START report.
                        lastPlayTimeMillis = System.currentTimeMillis();

                        notification.setState("START");
                        String content = DeviceUtils.gzipDecompressToString(currentFrame.getContent());
                        CDSMessage result = JSON.parseObject(content, CDSMessage.class);
                        notification.setFrameData(result);
                        notification.setFrameCount(frameCount);
                        notification.setErrorText("");
                        notification.setErrorCode(0);
                        notification.setCurrentFrameIndex(frameIndex);
                        notifyState(notification);
                        busy.set(false);
                    }
                } else {
                    this.notification = createNotification(40001, "record file not found.");
                    notifyState(this.notification);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                this.notification = createNotification(40003, "record file not found.");
                notifyState(this.notification);
            } finally {
                // A failed open leaves nothing to wait for either.
                busy.set(false);
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        synchronized (this) {
            // raf stays null when the file was missing, so the close is guarded.
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                raf = null;
            }

            notification.setCurrentFrameIndex(frameIndex);
            notification.setErrorCode(0);
            notification.setErrorText("");
            notification.setFrameCount(frameCount);
            notification.setFrameData(null);
            notification.setState("STOP");
            if (notifyOnStop) {
                notifyState(notification);
            }
            notification = null;

            // A file that failed to open has no frame.
            if (currentFrame != null) {
                // Dropping the compressed payload reference lets its byte array be collected.
                currentFrame.setContent(null);
            }
            currentFrame = null;
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        // Ticks that arrive after stop are ignored, as are ticks with no frame loaded.
        if (!running.get()) return;
        try {
            synchronized (this) {
                if (currentFrame == null) return;
                String content = DeviceUtils.gzipDecompressToString(currentFrame.getContent());

                // time left until this frame is due, relative to when the previous frame was shown
                long delay;
                // With the previous frame stamped 1000, this one stamped 1500 and 100 ms passed
                // since the last show, delay is 1500 - 1000 - 100 = 400, so the tick sleeps the
                // 200 ms cap and then shows the frame; timestamps are thus treated as
                // milliseconds.
                long delta = System.currentTimeMillis() - lastPlayTimeMillis;
                delay = (currentFrame.getTimestamp() - lastFrameTimestamp - delta);

                // A zero lastFrameTimestamp means nothing has been shown yet, so there is nothing
                // to pace against.
                if (lastFrameTimestamp == 0) {
                    showFrame(content);
                } else if (delay <= 0) {
                    showFrame(content);
                } else {
                    try {
                        // The sleep is capped at 200 ms, so a long gap between frames is not
                        // waited out in full; the lock stays held while sleeping.
                        Thread.sleep(Math.min(delay, 200));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    showFrame(content);
                }
                System.gc();

                // running is read again here because the sleep and the display take time.
                if (!running.get()) return;
                // Reaching the header's frame count ends playback.
                if (frameIndex >= frameCount) {
                    stop();
                } else {
                    // During a seek no tick is scheduled here; when the outermost seek finishes,
                    // it queues the next one itself.
                    if (seeking.get()) {
                        return;
                    }
                    Message message = handler2.obtainMessage(0);
                    handler2.sendMessageDelayed(message, 200);
                }
            }
        } catch (Exception exception) {
            // Any failure reading, decoding or parsing a frame stops the machine.
            stop();
            exception.printStackTrace();
        }
    }

    /**
     * Waits for onStart to finish by sleeping 15 ms and retrying, then clears any leftover seek
     * flag and queues a tick on handler2 200 ms later.
     */
    public final void resumePlayback() {
        if (!running.get()) return;
        if (busy.get()) {
            DataUtils.sleepQuietly(15);
            resumePlayback();
            return;
        }

        seeking.set(false);
        handler2.sendMessageDelayed(
                handler2.obtainMessage(0),
                200
        );
    }

    /**
     * Leaves raf positioned just past the signature, where onStart reads the frame count.
     */
    public final boolean readHeader() throws IOException {
        // Opens the file read-only. A short read leaves zero bytes, which fails the comparison.
        raf = new RandomAccessFile(file, "r");
        byte[] buffer = new byte[14];
        raf.read(buffer);
        // The 14 bytes must match the ASCII signature exactly, or the file is rejected.
        return new String(buffer, "ASCII").equals("LXH-DATASTREAM");
    }

    /**
     * Shows the next frame at once, for stepping by hand, after waiting on busy the same way
     * resumePlayback does.
     */
    public final void advanceFrame() {
        if (busy.get()) {
            DataUtils.sleepQuietly(15);
            advanceFrame();
            return;
        }
        playNextFrame(false);
    }

    /**
     * Sends the notification through the bridge as a DATA_STREAM_PLAYER_STATE event; nothing is
     * sent when no listener was given.
     */
    public final void notifyState(DataStreamPlayerNotification notification) {
        if (listener != null) {
            DiagnosticEventBridge bridge = this.listener;
            JavascriptEvent.DataStreamPlayerState state = new JavascriptEvent.DataStreamPlayerState();
            // Only the three known states are copied into optCode; any other state leaves it at
            // its default.
            switch (notification.getState()) {
                case "STOP":
                    state.optCode = "STOP";
                    break;
                case "FRAME":
                    state.optCode = "FRAME";
                    break;
                case "START":
                    state.optCode = "START";
                    break;
                default:
                    break;
            }

            state.state = true;
            state.notification = notification;

            //noinspection rawtypes
            JavascriptEvent event = new JavascriptEvent();
            event.setFrom("DataStreamPlayer");
            event.setData(state);
            event.setCode("DATA_STREAM_PLAYER_STATE");

            Logger.d("C/T: " + state.notification.getCurrentFrameIndex() + "/" + state.notification.getFrameCount()
                    + ", ErrorCode: " + state.notification.getErrorCode() + ", OptCode: " + state.optCode);
            bridge.sendToJs(event.toString());
        }
    }

    /**
     * Records the frame's timestamp and the current wall time for pacing, then reports the frame
     * as FRAME with the current index and total.
     */
    public final void showFrame(String content) {
        synchronized (this) {
            lastFrameTimestamp = currentFrame.getTimestamp();
            lastPlayTimeMillis = System.currentTimeMillis();

            notification.setState("FRAME");
            CDSMessage message = JSON.parseObject(content, CDSMessage.class);
            notification.setFrameData(message);
            notification.setFrameCount(frameCount);
            notification.setErrorText("");
            notification.setErrorCode(0);
            notification.setCurrentFrameIndex(frameIndex);
            notifyState(notification);
        }
    }

    /**
     * Reads one frame at the file pointer: the timestamp and the previous and next offsets as
     * longs, then a 4-byte length and that many payload bytes, so 28 header bytes in all. The
     * single currentFrame object is reused for every read.
     */
    public final void readFrame() throws IOException {
        long timestamp = raf.readLong();
        long prevFrameOffset = raf.readLong();
        long nextFrameOffset = raf.readLong();
        int length = raf.readInt();
        // A length below zero or past the bytes left in the file rejects the frame before any
        // buffer is allocated.
        if (length < 0 || length > raf.length() - raf.getFilePointer()) {
            throw new IOException("invalid frame length: " + length);
        }

        byte[] buffer = new byte[length];
        raf.read(buffer);

        if (currentFrame == null) {
            currentFrame = new DataStreamFrame();
        }

        currentFrame.setTimestamp(timestamp);
        currentFrame.setPrevFrameOffset(prevFrameOffset);
        currentFrame.setNextFrameOffset(nextFrameOffset);
        currentFrame.setContent(buffer);
    }

    /**
     * Reads the frame at the current file position, which is the byte after the last payload read.
     * With playByHandler the frame is shown by a tick 200 ms later; otherwise it is shown at once.
     */
    public final synchronized boolean playNextFrame(boolean playByHandler) {
        if (!running.get()) return false;
        // Returns false without reading once every frame counted in the header has been read.
        if (frameIndex >= frameCount) return false;
        boolean result = true;
        try {
            readFrame();
            frameIndex++;
            if (playByHandler) {
                getHandler().sendMessageDelayed(
                        getHandler().obtainMessage(0),
                        200
                );
            } else {
                String content = DeviceUtils.gzipDecompressToString(currentFrame.getContent());
                showFrame(content);
            }
        } catch (Exception exception) {
            stop();
            result = false;
            exception.printStackTrace();
        }
        return result;
    }

    public final synchronized void seekToFrame(int toFrameIndex) {
        if (!running.get()) return;
        // Targets outside 0 to frameCount, inclusive, are ignored.
        if ((toFrameIndex < 0) || (toFrameIndex > frameCount)) {
            return;
        }

        try {
            // The previous flag tells whether this call is nested inside another seek; only the
            // outermost call schedules playback afterwards.
            boolean seeking = this.seeking.get();
            boolean fireTickAfterSeek = !seeking;
            this.seeking.set(true);

            // When already at the target, the flag is restored and the following frame is read.
            // That frame goes to a tick unless a seek was already running, in which case it is
            // shown at once.
            if (frameIndex == toFrameIndex) {
                this.seeking.set(seeking);
                playNextFrame(fireTickAfterSeek);
                return;
            }

            String content;
            long nextFrameOffset;
            int remaining;
            if (frameIndex > toFrameIndex) {
                // walk backwards through the chain of previous-frame offsets
                remaining = frameIndex - toFrameIndex - 1;
                // Each step reads a frame's second field, its previous offset. The start already
                // moves one frame back, so the loop takes one step fewer.
                nextFrameOffset = currentFrame.getPrevFrameOffset();
                // Example: at frame 5 seeking to 2, remaining is 2; the walk starts at frame 4's
                // offset, steps to frame 3 and then frame 2, and frame 2 is read.
                while (remaining > 0) {
                    raf.seek(nextFrameOffset);
                    // The timestamp is skipped to reach the previous-frame offset.
                    raf.readLong();
                    nextFrameOffset = raf.readLong();
                    remaining--;
                }
                raf.seek(nextFrameOffset);
                readFrame();
                frameIndex = toFrameIndex;
                content = DeviceUtils.gzipDecompressToString(currentFrame.getContent());
                showFrame(content);

                // Only an outer seek clears the flag and reads the following frame for the next
                // tick.
                if (!seeking) {
                    this.seeking.set(false);
                    playNextFrame(true);
                }
                return;
            }

            if (frameIndex >= toFrameIndex) {
                return;
            }
            // walk forwards through the chain of next-frame offsets
            remaining = toFrameIndex - frameIndex - 1;
            // Example: at frame 2 seeking to 5, remaining is 2; the walk starts at frame 3's
            // offset, steps to frame 4 and then frame 5, and frame 5 is read.
            nextFrameOffset = currentFrame.getNextFrameOffset();
            while (remaining > 0) {
                raf.seek(nextFrameOffset);
                // The timestamp and previous offset are skipped to reach the next-frame offset.
                raf.readLong();
                raf.readLong();
                nextFrameOffset = raf.readLong();
                remaining--;
            }
            raf.seek(nextFrameOffset);
            readFrame();
            frameIndex = toFrameIndex;
            content = DeviceUtils.gzipDecompressToString(currentFrame.getContent());
            showFrame(content);

            if (!seeking) {
                this.seeking.set(false);
                playNextFrame(true);
            }
        } catch (Exception exception) {
            // A bad offset or payload met during the walk stops the machine.
            stop();
            exception.printStackTrace();
        }
    }
}
