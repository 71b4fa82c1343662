/*
 * A service that owns a pooled 50 KiB Netty buffer and a worker thread. onStart allocates the
 * buffer and starts the worker. The worker field must be assigned first, because the thread runs
 * it. onStop waits up to 2 seconds for the thread, then frees the buffer. readInto drains bytes
 * from the buffer. Both of these lock on UsbLock.class, so freeing cannot interleave with a read.
 */
package app.comm.channel;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import service.BaseDatabaseService;
import usb.serial.UsbSerialCallback;

public final class Kc501Device extends BaseDatabaseService {
    public ByteBuf buffer;
    public Thread thread;
    public WorkerTask worker;

    public UsbSerialCallback callback;

    public Kc501Device(int size) {
        super(size);
    }

    @Override
    public final void onStart() {
        Log.e("KC501Device", "-----------------KC501Device onStart()");
        // The initial capacity is 50 * 1024 = 51200 bytes.
        this.buffer = PooledByteBufAllocator.DEFAULT.buffer(50 * 1024);

        Thread workerThread = new Thread(this.worker);
        this.thread = workerThread;
        workerThread.start();
    }

    @Override
    public final void onStop() {
        try {
            // join returns after at most 2000 ms, and the buffer is freed whether or not the
            // worker has finished.
            this.thread.join(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        synchronized (UsbLock.class) {
            // Releasing refCnt references drops all of them at once and returns the buffer to the
            // pool. Setting the field to null makes later reads return 0.
            this.buffer.release(this.buffer.refCnt());
            this.buffer = null;
        }
    }

    /**
     * Copies min(readable, length) bytes into buffer at offset, for example 100 readable bytes and
     * length 64 copy 64 and leave 36. Returns 0 when the service is not running, the buffer is
     * gone or nothing is readable.
     */
    public final int readInto(byte[] buffer, int offset, int length) {
        int i;
        synchronized (UsbLock.class) {
            i = 0;
            if (!running.get() || this.buffer == null) {
                return 0;
            }

            if (this.buffer.isReadable()) {
                int readableBytes = this.buffer.readableBytes();
                i = Math.min(readableBytes, length);
                this.buffer.readBytes(buffer, offset, i);
            }
        }

        return i;
    }
}
