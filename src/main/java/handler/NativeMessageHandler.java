package handler;

import android.util.Log;

import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.framework.SettingsDispatcher;

import java.nio.charset.StandardCharsets;

import diagnostic.service.MessageHandler;
import diagnostic.service.Recyclable;

/**
 * First handler of the native runner: the core's development messages go to the log; every other
 * message is passed on.
 */
public final class NativeMessageHandler implements MessageHandler {
    private static final String TAG = "NativeCore";

    @Override
    public void handle(SettingsDispatcher dispatcher, Recyclable item) {
        NativeMessage message = (NativeMessage) item;
        if (message.getType() != NativeMessage.MESSAGE_TYPE_DEVELOPMENT) {
            dispatcher.dispatch(item);
            return;
        }
        String text = message.getBody() == null ? ""
                : new String(message.getBody(), 0, Math.max(0, Math.min(message.getSize(), message.getBody().length)), StandardCharsets.UTF_8);
        switch (message.getCode()) {
            case NativeMessage.DEVELOPMENT_MESSAGE_CODE_VERBOSE:
                Log.v(TAG, text);
                break;
            case NativeMessage.DEVELOPMENT_MESSAGE_CODE_INFO:
                Log.i(TAG, text);
                break;
            case NativeMessage.DEVELOPMENT_MESSAGE_CODE_WARN:
                Log.w(TAG, text);
                break;
            case NativeMessage.DEVELOPMENT_MESSAGE_CODE_ERROR:
                Log.e(TAG, text);
                break;
            default:
                Log.d(TAG, text);
                break;
        }
        message.recycle();
    }
}
