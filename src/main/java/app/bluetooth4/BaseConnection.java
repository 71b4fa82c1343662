/*
 * Declares an empty abstract class that only inherits from the library class c.
 */
package app.bluetooth4;

public abstract class BaseConnection extends com.realsil.sdk.core.bluetooth.connection.c {

}
