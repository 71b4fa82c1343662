/*
 * Base channel that handles the open/close lifecycle and listener notification, leaving the
 * transport to subclasses through onOpen, onClose and select. An AtomicBoolean marks the channel
 * open. open() sets it first, so only one caller runs onOpen; it then records the establish time
 * and notifies listeners. close() clears the flag, runs onClose and always notifies listeners as a
 * manual close. The listener list is guarded by a private lock object, and each notification works
 * on a copy.
 */
package com.draronex.diagnostic.fwcom.vci;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class VCIChannelImpl implements IVCIChannel {
    private Context context;
    private String name;

    /**
     * Set to true at the start of open(), before onOpen finishes, so isOpened can be true during a
     * failing open.
     */
    private AtomicBoolean state = new AtomicBoolean(false);
    /**
     * Stays UNKNOWN until a subclass calls setChannelType.
     */
    private int type = CHANNEL_TYPE_UNKNOWN;
    /**
     * Null until the first successful open. It is not cleared by close.
     */
    private Date establishTime;

    private List<IVCIChannelStateListener> stateListeners;
    private Object stateListenerSyncroot;

    protected VCIChannelImpl(Context context) {
        this.context = context;

        stateListeners = new ArrayList<IVCIChannelStateListener>();
        stateListenerSyncroot = new Object();
    }

    protected VCIChannelImpl(Context context, String name) {
        this(context);

        this.name = name;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Changes the flag without calling onOpen or onClose and without notifying listeners.
     */
    protected void setState(boolean state) {
        this.state.set(state);
    }

    protected void setChannelType(int channelType) {
        this.type = channelType;
    }

    /**
     * Null entries are skipped. Each call is wrapped, so a throwing listener does not stop the
     * rest.
     */
    protected void postChannelOpened() {
        // Like postChannelClosed, the list is copied and listeners are called outside the lock.
        List<IVCIChannelStateListener> temp = new ArrayList<IVCIChannelStateListener>();
        synchronized (stateListenerSyncroot) {
            temp.addAll(stateListeners);
        }

        for (IVCIChannelStateListener l : temp) {
            if (l != null) {
                try {
                    l.onVCIChannelOpened(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        temp.clear();
    }

    protected void postChannelClosed(boolean isManual, Exception error) {
        List<IVCIChannelStateListener> temp = new ArrayList<IVCIChannelStateListener>();
        synchronized (stateListenerSyncroot) {
            temp.addAll(stateListeners);
        }

        for (IVCIChannelStateListener l : temp) {
            if (l != null) {
                try {
                    // Each listener gets its own reason object, so changes made by one listener do
                    // not reach the others. isSwitchChannel is always false here.
                    VCIDevice.ChannelCloseReason reason = new VCIDevice.ChannelCloseReason();
                    reason.isManual = isManual;
                    reason.error = error;
                    reason.isSwitchChannel = false;
                    l.onVCIChannelClosed(this, reason);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        temp.clear();
    }

    /**
     * 获取通道类型
     */
    public int getChannelType() {
        return this.type;
    }

    /**
     * 获取通道连接建立时间
     */
    public Date getEstablishTime() {
        return this.establishTime;
    }

    public void addStateListener(IVCIChannelStateListener l) {
        synchronized (stateListenerSyncroot) {
            // Duplicates are found with equals and ignored. A null listener can be added, and it
            // is skipped on notify.
            if (!stateListeners.contains(l))
                stateListeners.add(l);
        }
    }

    public void removeStateListener(IVCIChannelStateListener l) {
        synchronized (stateListenerSyncroot) {
            if (stateListeners.contains(l))
                stateListeners.remove(l);
        }
    }

    /**
     * 打开通道
     *
     * @return 打开成功返回true，失败返回false
     */
    public boolean open() {
        // An already-open channel, or one another thread is opening, returns true without calling
        // onOpen again.
        if (!state.compareAndSet(false, true))
            return true;

        try {
            onOpen();
            this.establishTime = new Date();

            postChannelOpened();

            return true;
        } catch (Exception e) {
            // On failure the flag is reset, listeners are not told, and the exception is dropped;
            // the caller only sees false.
            state.set(false);
        }

        return false;
    }

    protected abstract void onOpen() throws Exception;

    /**
     * 关闭通道
     */
    public void close() {
        // Does nothing if not open. The flag is cleared before onClose, so isOpened is already
        // false during teardown.
        if (state.get()) {
            state.set(false);
            try {
                onClose();
            } catch (Exception e) {

            } finally {
                // Runs even when onClose throws; its exception is swallowed and listeners get a
                // manual close with no error.
                postChannelClosed(true, null);
            }
        }
    }

    public boolean isOpened() {
        return (this.state.get());
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    protected abstract void onClose();
    
    
    /**
     * Availability here is the same as being opened. Subclasses may override it.
     */
    public boolean isAvailable(){
        return  (this.isOpened());
    }

    public abstract void select();
    
   
}
