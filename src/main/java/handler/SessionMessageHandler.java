package handler;

import com.draronex.diagnostic.framework.SettingsDispatcher;

import diagnostic.service.MessageHandler;
import diagnostic.service.Recyclable;
import listener.DefaultListener;

/**
 * Sends each message to the session's client as a DAVM notification (JSON, content in Base64),
 * then passes it on.
 */
public final class SessionMessageHandler implements MessageHandler {
    @Override
    public void handle(SettingsDispatcher dispatcher, Recyclable item) {
        DefaultListener.notifyClient(dispatcher, item);
        dispatcher.dispatch(item);
    }
}
