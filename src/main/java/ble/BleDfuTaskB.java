package ble;

import android.content.Context;

import com.realsil.sdk.dfu.DfuException;
import config.ConnectionParameters;
import config.ReportParams;
import core.DfuCallback;

/**
 * The GATT update for devices that keep their link across the image switch: the connection
 * parameters are asked for before the image is sent.
 */
public final class BleDfuTaskB extends BleDfuTaskA {
    public BleDfuTaskB(Context context, ReportParams params, DfuCallback callback, int variant) {
        super(context, params, callback, variant);
    }

    @Override
    public void loadConfig() {
        super.loadConfig();
        if (getDfuConfig().connectionParameters == null) {
            getDfuConfig().connectionParameters = new ConnectionParameters();
        }
    }

    @Override
    public void onPrepared() throws DfuException {
        updateConnectionParams();
    }
}
