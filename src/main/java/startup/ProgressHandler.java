package startup;

import android.view.View;

import animation.StartPage;

/**
 * Follows the preparation of the web UI on the start page: the progress goes to the page's bar,
 * the end loads the main page, a failure shows the page's error panel.
 */
public final class ProgressHandler {

    public StartPage page;
    public boolean fromLauncher;

    public void onProgress(final int percent) {
        final StartPage page = this.page;
        if (page == null || page.progressBar == null) {
            return;
        }
        page.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.progressBar.setVisibility(View.VISIBLE);
                page.progressBar.setProgress(percent);
            }
        });
    }

    public void onSuccess() {
        onFinished();
    }

    public void onFailure() {
        final StartPage page = this.page;
        if (page == null) {
            return;
        }
        page.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.showErrorPanel();
            }
        });
    }

    /** The UI is ready: the main page is loaded. */
    public void onFinished() {
        onProgress(100);
        if (page != null) {
            page.mainActivity.loadMainPage();
        }
    }
}
