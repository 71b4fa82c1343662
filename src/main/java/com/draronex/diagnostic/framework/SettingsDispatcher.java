/*
 * One class serving two roles, chosen by mode. In the preferences role (the mode-0 singleton from
 * getInstance), context is an Android Context and prefsName a preferences file name; for dispatch,
 * context and prefsName hold session or registry objects instead. dispatch advances a shared
 * counter to pick the next receiver, hands the item over, then resets the counter. getString2 and
 * putValue read and write the private preferences file.
 */
package com.draronex.diagnostic.framework;

import android.content.Context;
import android.content.SharedPreferences;

import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.ralmezo.platform.MyExport;

import app.pelnezo.DavmListener;
import diagnostic.service.ListenerRegistry;
import diagnostic.service.Recyclable;
import dummy.vmv1.DummyPackage;
import dummy.vmv1.SessionState;
import diagnostic.service.MessageHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

public final class SettingsDispatcher {

    /**
     * Built lazily by getInstance, under the class lock.
     */
    public static SettingsDispatcher instance;

    // Preferences name and context, or the dispatch package and state, depending on the mode
    public Object context;
    public Object prefsName;
    public final int mode;

    public SettingsDispatcher(int mode) {
        this.mode = mode;
    }

    /**
     * Built once with the fixed preferences file name and the application context; later calls
     * return the same object.
     */
    public static synchronized SettingsDispatcher getInstance() {
        if (instance == null) {
            SettingsDispatcher dispatcher = new SettingsDispatcher(0);
            dispatcher.prefsName = "Cocos2dxPrefsFile";

            dispatcher.context = AppContextProvider.getContext();

            instance = dispatcher;
        }

        return instance;
    }

    public String getString2(String key) {
        String name = (String) this.prefsName;
        // An absent key yields the empty string.
        return (((Context) this.context)
                .getSharedPreferences(name, Context.MODE_PRIVATE))
                .getString(key, "");
    }

    public void dispatch(Recyclable item) {
        int index;
        ArrayList list;

        // Only mode 1 selects the registry branch; every other mode, including the singleton's 0,
        // takes the default branch and its casts.
        switch (this.mode) {
            default:
                SessionState state = (SessionState) this.context;

                // After a reset to -1, the next call looks at index 0. When the index is past the
                // end or its item is null, nothing is sent and the counter stays advanced.
                index = state.nextId.incrementAndGet();
                list = state.items;

                if ((index >= list.size() ? null : list.get(index))
                        != null) {
                    NativeMessage message = (NativeMessage) item;
                    DummyDAVMNotification notification = DummyDAVMNotification.newInstance();
                    DummyPackage dummyPackage = (DummyPackage) this.prefsName;
                    notification.setAppId(dummyPackage.packageInfo.getApplicationId());

                    notification.setMessageCode(message.getCode());

                    // Content is set only for a non-zero size with a non-empty body; otherwise it
                    // is explicitly null.
                    if (message.getSize() != 0 && message.getBody() != null &&
                            message.getBody().length > 0) {
                        notification.setMessageContent(message.getBody());
                    } else {
                        notification.setMessageContent(null);
                    }

                    notification.setMessageTime(new Date());
                    notification.setMessageType(message.getType());
                    ((DavmListener) dummyPackage.sender.payload).onNotification(notification,
                            notification.getClass().getSimpleName());


                    MyExport.shareAfterDiagUpdate();
                    notification.recycle();
                    // Resetting to -1 makes the next dispatch begin again at index 0.
                    state.nextId.set(-1);
                }
                break;
            case 1:
                ListenerRegistry registry = (ListenerRegistry) this.context;
                index = registry.counter.incrementAndGet();
                list = registry.listeners;

                MessageHandler listener;
                if (index >= list.size()) {
                    listener = null;
                } else {
                    listener = (MessageHandler) list.get(index);
                }

                if (listener != null) {
                    listener.handle(this, item);
                    // Reset only after a listener has handled the item, as in the default branch.
                    registry.counter.set(-1);
                }
        }

    }

    public void putValue(Object value, String key) {
        String name = (String) this.prefsName;
        SharedPreferences.Editor editor = ((Context) this.context).getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        // Picks the typed setter from the runtime type. For example, a Double 2.5 matches none and
        // is stored as the string "2.5", while null becomes the empty string.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value == null) {
            editor.putString(key, "");
        } else {
            editor.putString(key, value.toString());
        }

        try {
            // The reflected method from EditorApplyHolder is used when present; if it is null or
            // invoking it fails, commit() writes the change synchronously instead.
            Method applyMethod = EditorApplyHolder.applyMethod;
            if (applyMethod != null) {
                applyMethod.invoke(editor);
                return;
            }
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }

        editor.commit();
    }
}
