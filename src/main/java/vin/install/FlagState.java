/*
 * Holds one mutable boolean flag, false until a caller sets it.
 */
package vin.install;

public final class FlagState {
    public boolean enabled = false;
}
