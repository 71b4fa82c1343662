package wifi;

/**
 * Receives the Wi-Fi state and scan results that WifiWorker's handler turns into events.
 */
public interface WifiListener {
}
