package listener;

import android.os.RemoteException;
import android.util.Base64;

import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.framework.DefaultSession;
import com.draronex.diagnostic.framework.SettingsDispatcher;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;

import java.util.Date;

import diagnostic.service.BaseDiagnosticService;
import diagnostic.service.MessageHandler;
import diagnostic.service.Recyclable;

/**
 * Last handler of a runner: sends each outgoing message to the session's client as a DAVM
 * notification (JSON, content in Base64), then recycles it.
 */
public final class DefaultListener implements MessageHandler {
    @Override
    public void handle(SettingsDispatcher dispatcher, Recyclable item) {
        notifyClient(dispatcher, item);
        item.recycle();
    }

    /** Sends the message to the session's client, if it has one, as a DAVM notification. */
    public static void notifyClient(SettingsDispatcher dispatcher, Recyclable item) {
        NativeMessage message = (NativeMessage) item;
        BaseDiagnosticService service = (BaseDiagnosticService) dispatcher.prefsName;
        DefaultSession session = service.session;
        if (session != null && session.callback != null) {
            DAVMNotification notification = DAVMNotification.newInstance();
            notification.setAppId(service.packageInfo.getApplicationId());
            notification.setMessageTime(new Date());
            notification.setMessageType(message.getType());
            notification.setMessageCode(message.getCode());
            if (message.getSize() > 0 && message.getBody() != null) {
                notification.setMessageContent(Base64.encodeToString(message.getBody(), 0, message.getSize(), Base64.DEFAULT));
            } else {
                notification.setMessageContent(null);
            }
            try {
                session.callback.serviceNotify(notification.toJson());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            notification.recycle();
        }
    }
}
