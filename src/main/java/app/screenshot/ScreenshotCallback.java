package app.screenshot;

/**
 * Base of the callbacks of a long screenshot: what the capture listeners are handed to reach the
 * screenshot they work for.
 */
public abstract class ScreenshotCallback {
}
