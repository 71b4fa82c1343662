/*
 * Lazily creates one shared service in a static field, built from the application context rather
 * than the context the caller passes in.
 */
package app.bluetooth3;

import android.content.Context;

import base.BaseService;

public final class BluetoothService extends BaseService {
    /**
     * 单例
     */
    public static BluetoothService instance;

    /**
     * The method is already synchronized, so the inner null check and class lock repeat the same
     * guard; once an instance exists, later calls leave it unchanged.
     */
    public synchronized static void init(Context context){
        if (instance == null) {
            synchronized (BluetoothService.class) {
                if (instance == null) {
                    instance = new BluetoothService(context.getApplicationContext());
                }
            }
        }
    }

    public BluetoothService(Context context){
        super(context);
    }
}
