package wifi;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;

import app.handler.MessageHandler;
import app.receiver.BroadcastDispatcher;

/**
 * The Wi-Fi worker of the UI's Wi-Fi system: its receiver (BroadcastDispatcher kind 4) hands the
 * Wi-Fi state and the scan results to its handler (MessageHandler kind 1), which sends them to
 * wifiListener. start/stop are called by the plugin's open/closeWifiSystem.
 */
public final class WifiWorker {

    public Context context;
    public boolean running;
    public MessageHandler handler;
    public HandlerThread thread;
    public WifiManager wifiManager;
    public BroadcastDispatcher receiver;
    public WifiListener wifiListener;

    public synchronized void start(Context context, WifiListener listener) {
        if (!running) {
            this.context = context;
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            thread = new HandlerThread("WifiWorker");
            thread.start();
            handler = new MessageHandler(thread.getLooper(), 1);
            handler.target = this;
            receiver = new BroadcastDispatcher(this, 4);
            IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            context.registerReceiver(receiver, filter);
            running = true;
        }
        wifiListener = listener;
        wifiManager.startScan();
    }

    public synchronized void stop() {
        if (running) {
            running = false;
            context.unregisterReceiver(receiver);
            thread.quitSafely();
        }
    }
}
