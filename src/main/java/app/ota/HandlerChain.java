/*
 * Ordered handlers for one OtaUpdateTask, kept in two lists. Slot 0 of each list is reserved for a
 * PassThroughHandler, and other handlers follow it in insertion order. nextEntry walks the entries
 * list with a shared cursor.
 */
package app.ota;

import app.echo2.PassThroughHandler;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class HandlerChain {
    public final ArrayList pending;
    public final ArrayList entries;
    public final AtomicInteger writeIndex;
    public final AtomicInteger readIndex;

    public HandlerChain() {
        entries = new ArrayList();
        pending = new ArrayList();
        // Both cursors start at -1, so the first increment lands on slot 0.
        readIndex = new AtomicInteger(-1);
        writeIndex = new AtomicInteger(-1);
    }

    /**
     * A PassThroughHandler takes or replaces slot 0 of both lists. Any other handler is appended,
     * after a null placeholder if the list is empty. For example, adding A, then pass-through P,
     * then B gives [P, A, B]; without P, slot 0 stays null.
     */
    public final void addEntry(ChannelHandler handler) {
        boolean isPassThrough = handler instanceof PassThroughHandler;
        if (isPassThrough) {
            PassThroughHandler pth = (PassThroughHandler) handler;
            if (pending.size() > 0) {
                pending.set(0, pth);
            } else {
                pending.add(pth);
            }
        }
        if (handler instanceof PassThroughHandler) {
            PassThroughHandler pth = (PassThroughHandler) handler;
            if (entries.size() > 0) {
                entries.set(0, pth);
            } else {
                entries.add(pth);
            }
        }
        if (isPassThrough || handler instanceof PassThroughHandler) {
            return;
        }
        if (entries.size() == 0) {
            entries.add(null);
        }
        entries.add(handler);
        if (pending.size() == 0) {
            pending.add(null);
        }
        pending.add(handler);
    }
     /**
      * Skips null slots and handlers that are not DataHandlers, advancing readIndex on every
      * step, and returns null past the end.
      */
     public final DataHandler nextEntry() {
        ChannelHandler handler = null;
        while (handler == null) {
            // Each call moves the shared cursor forward and never back, so the chain is walked
            // once; a call past the end still advances readIndex.
            int index = readIndex.incrementAndGet();
            if (index >= entries.size()) {
                break;
            }
            Object entry = entries.get(index);
            handler = entry instanceof DataHandler ? (ChannelHandler) entry : null;
        }
        return (DataHandler) handler;
    }

}
