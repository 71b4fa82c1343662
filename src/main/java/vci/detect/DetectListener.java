package vci.detect;

/**
 * VCI detect listener
 *
 */
public interface DetectListener {
	/**
	 * on detection cleared
	 * @param vci  Vci channel
	 */
	public void onDetectionCleared(VciChannel vci);

	/**
	 * ondetect result
	 *
	 * @param vci  Vci channel
	 * @param result  result
	 */
	public void onDetectionResult(VciChannel vci, DetectResult result);
}
