/*
 * Callback that keeps a link back to its LongScreenshot, which the capture listener reaches
 * through the session field.
 */
package app.screenshot;

public final class ScreenshotSession extends ScreenshotCallback {

    public final LongScreenshot screenshot;

    public ScreenshotSession(LongScreenshot screenshot) {
        this.screenshot = screenshot;
    }



}
