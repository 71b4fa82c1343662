/*
 * Plays back a record file written by the recorder and sends each decoded frame to a listener.
 * onStart checks the 14-byte key, reads the frame count and the first frame, and leaves playback
 * paused. consume then starts a loop: readFrameHandler reads the next frame, handleMessage waits
 * out the recorded gap and plays it, then posts the next read until the frames run out or the
 * player is paused. prev, next and some move through the file by following the previous and next
 * offsets stored in each frame header. The open file, the current frame and the shared
 * notification are guarded by one lock and released in onStop.
 */
package com.draronex.appcore.datastreamplay;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataStreamPlayer extends ScheduleMachine {
	private File recordFile;
	private IDataStreamPlayerListener listener;
	
	private volatile long currentFrameOffset;
	/**
	 * One-based index of the frame held in currentFrame. It is 0 before the first read, so it
	 * equals frameCount once the last frame is loaded.
	 */
	private volatile int currentFrameIndex;
	private volatile int frameCount;

    /**
     * Reused holder for the last frame read; readFrameData overwrites its fields rather than
     * creating a new frame.
     */
    private DataStreamFrame currentFrame;

	private RandomAccessFile file;
	private long preFrameTimestamp; // 前一帧时间戳
	private long preFramePlayTimestamp; // 前一帧播放时间戳
	/**
	 * When true, the auto-play loop ends after the current frame, because handleMessage checks it
	 * before posting the next read.
	 */
	private AtomicBoolean isPaused;
    // 文件操作锁
    private Object mRndAccFileLocker = new Object();
    private DataStreamPlayerNotification notification;
	public DataStreamPlayer(String recordFilePath, IDataStreamPlayerListener listener) {
		recordFile = new File(recordFilePath);
		this.currentFrameOffset = 0;
		this.notification = new DataStreamPlayerNotification();
		this.listener = listener;
		this.isPaused = new AtomicBoolean(false);
	}
	
	@Override
	protected void onStart() throws Exception {
		super.onStart();

        synchronized (mRndAccFileLocker) {
            try {
                if (!recordFile.exists()) {
                    notifyError(getErrorNotification(
                            40001,
                            "record file not found."));
                    return;
                }

                if (!isRecordFileValid()) {
                    notifyError(getErrorNotification(
                            40002,
                            "record file format invalid."));
                    return;
                }

                // isRecordFileValid has already opened the file and read the 14-byte key, so the
                // pointer sits at the count. After this 4-byte read it is at offset 18, where the
                // first frame starts.
                frameCount = file.readInt();
                currentFrameOffset = 18;
                currentFrameIndex = 0;
                preFrameTimestamp = 0; // 没有前一帧

                isPaused.set(true); // 初始化为暂停状态
                readFrameData(); // 读取第一帧
                // The first frame becomes index 1. It is delivered in the START notification below
                // rather than through playDataFrame.
                currentFrameIndex++;

                preFrameTimestamp = currentFrame.getTimestamp(); // 设置第一帧为前一帧
                preFramePlayTimestamp = System.currentTimeMillis();

                notification.setState("START");
                notification.setFrameData(JSON.parseObject(
                        ZipUtils.decompressForGzip(currentFrame.getContent()),
                        DiagnosticMessage.CDSMessage.class));
                notification.setFrameCount(frameCount);
                notification.setErrorText("");
                notification.setErrorCode(0);
                notification.setCurrentFrameIndex(currentFrameIndex);
                notify(notification);
            } catch (Exception e) {
                e.printStackTrace();
                notifyError(getErrorNotification(
                        40003,
                        "record file not found."));
            }
        }
	}

	@Override
	protected void onStop() {
		super.onStop();

        synchronized (mRndAccFileLocker) {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                file = null;
            }

            // Listeners get a final STOP event carrying the last index. The notification and frame
            // are then dropped, which handleMessage detects through its null-frame check.
            notification.setCurrentFrameIndex(currentFrameIndex);
            notification.setErrorCode(0);
            notification.setErrorText("");
            notification.setFrameCount(frameCount);
            notification.setFrameData(null);
            notification.setState("STOP");

            notify(notification);

            // 销毁数据
            notification = null;
            if (currentFrame != null) {
                currentFrame.setContent(null);
            }
            currentFrame = null;
        }
	}

	public void prev() {
		readPrevFrame();
	}
	
	public void next() {
		readNextFrame(false);
	}
	
	public void some(int frameIndex) {
		readSomeFrame(frameIndex);
	}

	/**
	 * Only sets the flag. A frame already queued still plays, and the loop ends when handleMessage
	 * sees the flag.
	 */
	public void pause() {
		if (isRunning() == false) {
			return;
		}
		
		this.isPaused.set(true);
	}
	
	/**
	 * Clears the pause flag and posts a read request, starting the read, wait and play cycle from
	 * the frame after the current one.
	 */
	public void consume() {
		if (isRunning() == false) {
			return;
		}
		
		isPaused.set(false);
		try {
            Message message = readFrameHandler.obtainMessage(0);
            readFrameHandler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Plays the frame that readNextFrame(true) just loaded, pacing it to the recorded timing, then
	 * schedules the next read. Decompression and the delay calculation happen under the lock, but
	 * the sleep runs outside it, so other calls that take the lock are not held up during the
	 * wait.
	 */
	@Override
	protected void handleMessage(Message msg) {
		if (isRunning() == false) {
			return;
		}

		try {
            String frameData;
            long preFrameTimestamp, diff;

            synchronized (mRndAccFileLocker) {
                if (currentFrame == null) {
                    return; //强制终止
                }

                // 解压数据,播放数据
                frameData = ZipUtils.decompressForGzip(currentFrame.getContent());
                preFrameTimestamp = this.preFrameTimestamp;
                // Recorded gap minus the time already spent since the last play. For frames 500 ms
                // apart with 120 ms elapsed, diff is 380 and the thread sleeps that long; with 600
                // ms elapsed, diff is -100 and the frame plays at once.
                diff = currentFrame.getTimestamp()
                        - preFrameTimestamp
                        - (System.currentTimeMillis() - preFramePlayTimestamp);
            }

			if (preFrameTimestamp == 0) {
				// 第一帧
				playDataFrame(frameData);
			} else {
				// 非第一帧
				if (diff <= 0) {
					// 时钟未偏移,不用延时
					playDataFrame(frameData);
				} else {
					// 时钟已偏移,需要延时
					try {
						Thread.sleep(diff); // 延时
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					playDataFrame(frameData);
				}
			}

            synchronized (mRndAccFileLocker) {

                if (isRunning() == false) {
                    return; //强制终止
                }

                // currentFrameIndex is one-based, so reaching frameCount means the last frame has
                // just played and playback stops by itself.
                if (currentFrameIndex >= frameCount) {
                    stop(); // 录制帧已经读完，完毕
                } else {
                    if (isPaused.get() == true) { // 如果程序暂停,那么将异步读取操作终止
                        return;
                    }

                    // 读取下一帧
                    Message message = readFrameHandler.obtainMessage(0);
                    readFrameHandler.sendMessage(message);
                }
            }
		} catch (Exception e) {
			stop();
			e.printStackTrace();
		}
	}

	private boolean readPrevFrame() {
		if (isRunning() == false) {
			return false;
		}
		
		if (currentFrameIndex <= 1) { // 不存在前一帧
			return false;
		}
		
		try {
			// 读取前一帧
			file.seek(currentFrame.getPrevFrameOffset());
			readFrameData();
			currentFrameIndex--;
			
			// 播放
			playDataFrame(ZipUtils.decompressForGzip(currentFrame.getContent()));
			return true;
		} catch (Exception e) {
			stop();
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * With isAutoPlay, the loaded frame is handed to the schedule handler for timed playback;
	 * otherwise it is decoded and played immediately. Any read failure stops the player.
	 */
	private boolean readNextFrame(boolean isAutoPlay) {
		if (isRunning() == false) {
			return false;
		}
		
		if (currentFrameIndex >= frameCount) { // 不存在下一帧
			return false;
		}

		try {
			// 读取下一帧
			readFrameData();
			currentFrameIndex++;

			if (isAutoPlay == true) {
				Message message = getScheduleHandler().obtainMessage(0);
				getScheduleHandler().sendMessage(message);
			} else {
				playDataFrame(ZipUtils.decompressForGzip(currentFrame.getContent()));
			}
			
			return true;
		} catch (Exception e) {
			stop();
			e.printStackTrace();
		}
		
		return false;
	}

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the player. Message 0 reads the next frame while holding the file lock.
     */
    private Handler readFrameHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // 读取写文件,加锁
                    synchronized (mRndAccFileLocker) {
                        readNextFrame(true);
                    }
                    break;
                }

                default:
                    super.handleMessage(msg);
            }
        }
    };
	

	/**
	 * frameIndex may range from 0 to frameCount. The pause flag is forced on while seeking, and
	 * the earlier running state is restored afterwards, so active playback carries on from the new
	 * frame.
	 */
	public boolean readSomeFrame(int frameIndex) {
		if (isRunning() == false) {
			return false;
		}
		
		if (!(frameIndex >= 0 && frameIndex <= frameCount)) { // 超出范围
			return false;
		}
		
		try {
			boolean isResume = !isPaused.get();
			isPaused.set(true);

			if (currentFrameIndex == frameIndex) { // 自己 -> 自己,读取下一帧
				// Restores the earlier flag. If playback was running, the next frame goes through
				// the timed path; otherwise it is shown at once.
				isPaused.set(!isResume);
				readNextFrame(isResume);
			} else if (currentFrameIndex > frameIndex) { // 后面 -> 前面
				// Walks k previous-frame links, starting from the current frame's stored
				// predecessor. Each step reads only the 8-byte timestamp and the 8-byte previous
				// offset of a header.
				int k = currentFrameIndex - frameIndex;
				long offset = currentFrame.getPrevFrameOffset();
				while (k > 0) {
					file.seek(offset);
					file.readLong(); // 跳过时间戳
					long prevOffset = file.readLong();
					
					offset = prevOffset;
					k--;
				}
				
				// 跳到
				file.seek(offset);
				// 读取数据
				readFrameData();
				currentFrameIndex = frameIndex;
				
				// 播放
				playDataFrame(ZipUtils.decompressForGzip(currentFrame.getContent()));
				if (isResume == true){ // 自动执行下一帧
					isPaused.set(false);
					readNextFrame(true);
				}
			} else if (currentFrameIndex < frameIndex) { // 前面 -> 后面 
				// Starting from the current frame's successor already covers one step, hence the
				// minus one. From index 2 to 5, k is 2, the loop moves from frame 3 to 4 to 5, and
				// frame 5 is read.
				int k = frameIndex - currentFrameIndex - 1;
				long offset = currentFrame.getNextFrameOffset();
				while (k > 0) {
					file.seek(offset);
					file.readLong(); // 跳过时间戳
					file.readLong(); // 跳过前一帧偏移
					long nextOffset = file.readLong();
					
					offset = nextOffset;
					k--;
				}
				
				// 跳到
				file.seek(offset);
				// 读取数据
				readFrameData();
				currentFrameIndex = frameIndex;
				
				// 播放数据
				playDataFrame(ZipUtils.decompressForGzip(currentFrame.getContent()));
				if (isResume == true) { // 自动执行下一帧
					isPaused.set(false);
					readNextFrame(true);
				}
			}

			return true;
		} catch (Exception e) {
			stop();
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Reads one frame at the current file pointer: an 8-byte timestamp, 8-byte previous and next
	 * offsets, a 4-byte content size, then the gzip content.
	 */
	private void readFrameData() throws IOException {
		long timestamp = file.readLong();
		long prevFrameOffset = file.readLong();
		long nextFrameOffset = file.readLong();
		int contentSize = file.readInt();
		// A negative size, or one larger than the bytes left in the file, means a damaged frame.
		// The IOException makes the callers stop the player.
		if (contentSize < 0 || contentSize > file.length() - file.getFilePointer()) {
			throw new IOException("frame content size invalid: " + contentSize);
		}
		byte[] content = new byte[contentSize];
		file.read(content);

		// 设置帧数据
		if (currentFrame == null) {
            currentFrame = new DataStreamFrame();
        }
		currentFrame.setTimestamp(timestamp);
        currentFrame.setPrevFrameOffset(prevFrameOffset);
        currentFrame.setNextFrameOffset(nextFrameOffset);
        currentFrame.setContent(content);
	}

	/**
	 * Saves the frame's timestamp and the wall-clock play time that handleMessage uses to pace the
	 * next frame, then reuses the shared notification for a FRAME event.
	 */
	private void playDataFrame(String frameData) {
		Log.d("======aaaa======" + currentFrameIndex, frameData);

        synchronized (mRndAccFileLocker) {
            // 更新前一帧
            preFrameTimestamp = currentFrame.getTimestamp();
            preFramePlayTimestamp = System.currentTimeMillis();

            notification.setState("FRAME");
            notification.setFrameData(JSON.parseObject(frameData, DiagnosticMessage.CDSMessage.class));
            notification.setFrameCount(frameCount);
            notification.setErrorText("");
            notification.setErrorCode(0);
            notification.setCurrentFrameIndex(currentFrameIndex);
            notify(notification);
        }
	}

	/**
	 * Opens the file as a side effect, leaving the pointer just after the 14-byte key, where
	 * onStart reads the frame count.
	 */
	private boolean isRecordFileValid() throws IOException {
		file = new RandomAccessFile(recordFile, "r");
		byte[] key = new byte[14]; // 文件头标识,14字节长度
		file.read(key);
		String keyStr = new String(key, "ASCII");
		if (keyStr.equals("LXH-DATASTREAM") == true) {
			return true;
		}
		
		return false;
	}

	/**
	 * Builds a separate STOP notification with zero counts, so error details are not mixed into
	 * the shared playback notification.
	 */
	private DataStreamPlayerNotification getErrorNotification(int errorCode, String errorText) {
        DataStreamPlayerNotification notification = new DataStreamPlayerNotification();
        notification.setCurrentFrameIndex(0);
        notification.setErrorCode(errorCode);
        notification.setErrorText(errorText);
        notification.setFrameCount(0);
        notification.setFrameData(null);
        notification.setState("STOP");
        return notification;
	}

    /**
     * Replaces the shared notification, so onStop later reports from the error object.
     */
    private void notifyError(DataStreamPlayerNotification notification) {
        this.notification = notification;
        notify(notification);
    }

	private void notify(DataStreamPlayerNotification notification) {
		if (listener != null) {
			listener.onDataStreamPlayNotify(notification);
		}
	}
}
