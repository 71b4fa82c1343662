/*
 * Callback pair for the network becoming available or unavailable.
 */
package app.download2;

public interface NetworkStateListener {
    void onNetworkAvailable();
    void onNetworkUnavailable();
}
