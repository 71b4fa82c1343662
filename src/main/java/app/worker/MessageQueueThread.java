/*
 * Base thread that owns an unbounded blocking message queue and a volatile running flag. takeNext
 * blocks until a message arrives and returns null if interrupted, and clearQueue empties the
 * queue.
 */
package app.worker;

import log.Logger2;

import java.util.concurrent.LinkedBlockingDeque;

public abstract class MessageQueueThread extends Thread {
    public volatile boolean  running = false;

    /**
     * 消息队列
     */
    public final LinkedBlockingDeque queue;

    public MessageQueueThread(){
        queue = new LinkedBlockingDeque();
    }

    public final void clearQueue() {
        synchronized (queue) {
            queue.clear();
        }
    }

    public final Object takeNext(){
        Object message = null;

        try {
            message = queue.take();
        } catch (InterruptedException e) {
            Logger2.assertLog(e.getMessage());
        }

        return message;
    }
}
