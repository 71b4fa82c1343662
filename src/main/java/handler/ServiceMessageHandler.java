package handler;

import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.framework.SettingsDispatcher;

import diagnostic.service.BaseDiagnosticService;
import diagnostic.service.MessageHandler;
import diagnostic.service.Recyclable;

/**
 * Last handler of the native runner: the core's exit message stops the runner (on its own
 * thread, so the message pump can end); every message is recycled here.
 */
public final class ServiceMessageHandler implements MessageHandler {
    @Override
    public void handle(SettingsDispatcher dispatcher, Recyclable item) {
        NativeMessage message = (NativeMessage) item;
        if (message.getType() == NativeMessage.MESSAGE_TYPE_SYSTEM
                && message.getCode() == NativeMessage.SYSTEM_MESSAGE_CODE_EXIT) {
            final BaseDiagnosticService service = (BaseDiagnosticService) dispatcher.prefsName;
            new Thread(service::stop, "native-exit").start();
        }
        message.recycle();
    }
}
