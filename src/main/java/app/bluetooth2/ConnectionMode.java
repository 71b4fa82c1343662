/*
 * Two connection modes a caller can pick from: BLE and NORMAL.
 */
package app.bluetooth2;

public enum ConnectionMode {
    BLE, NORMAL
}
