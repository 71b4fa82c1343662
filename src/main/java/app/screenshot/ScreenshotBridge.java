package app.screenshot;

/**
 * Receives the end of a screenshot-to-PDF export: the path of the PDF, or a failure.
 */
public interface ScreenshotBridge {

    void sendPrintPdfSuccess(String path);

    void sendPrintPdfFailed();
}
