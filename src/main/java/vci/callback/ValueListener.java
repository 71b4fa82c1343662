/*
 * Callback that receives a single int value through onValue.
 */
package vci.callback;

/**
 * value listener
 */
public interface ValueListener {
	public void onValue(int value);
}
