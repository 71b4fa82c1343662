package com.draronex.diagnostic.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkUtils {

    /**
     * True only if the active network has Wi-Fi or cellular transport; Ethernet and other
     * transports give false. Internet access itself is not checked.
     */
    public static boolean isNetworkAvailable(final Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null)
            return false;
        Network network = connManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network);
        if (networkCapabilities == null)
            return false;
        return (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                || (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

}
