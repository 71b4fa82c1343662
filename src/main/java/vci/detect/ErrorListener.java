package vci.detect;

/**
 * error listener
 */
public interface ErrorListener {
	/**
	 * on error
	 * @param error error
	 */
	void onError(int error, Exception e);
}
