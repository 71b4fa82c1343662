package wifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;

import app.handler.MessageHandler;
import app.receiver.BroadcastDispatcher;

/**
 * Field holder with no constructor or logic. Every field is public and must be assigned from
 * outside.
 */
public final class WifiWorker {

    public Context context;
    public boolean running;
    public MessageHandler handler;
    public HandlerThread thread;
    public WifiManager wifiManager;
    public BroadcastDispatcher receiver;
    public WifiListener wifiListener;
}
