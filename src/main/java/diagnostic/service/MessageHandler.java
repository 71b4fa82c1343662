/*
 * Contract for handlers that receive a settings dispatcher and a recyclable object.
 */
package diagnostic.service;

import com.draronex.diagnostic.framework.SettingsDispatcher;

/**
 * 消息处理接口
 */
public interface MessageHandler {
    void handle(SettingsDispatcher settingsDispatcher, Recyclable recyclable);
}
