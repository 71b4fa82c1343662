/*
 * Click handler for a URL entry dialog. Any click closes the dialog. The add-shortcut button
 * checks the trimmed text and passes an http or https URL to the plugin that owns the
 * CallbackAdapter.
 */
package app.dialog;

import com.peldatix.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldatix.DiagnosticApplicationPlugin;

public final class UrlInputClickListener implements View.OnClickListener {
    public EditText urlInput;
    public Activity activity;
    public AlertDialog dialog;
    /**
     * Its owner field must be a DiagnosticApplicationPlugin when a valid URL is opened.
     */
    public CallbackAdapter owner;
    public View anchorView;

    @Override
    public void onClick(View v) {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }

        if (v.getId() == R.id.btn_add_shortcut) {
            String url = this.urlInput.getText().toString().trim();
            if (TextUtils.isEmpty(url)) {
                Toast.makeText(this.activity, R.string.i_blank_url, Toast.LENGTH_SHORT).show();
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                if (this.dialog != null) {
                    this.dialog.dismiss();
                }
                // With no owner set, a valid URL is simply not opened.
                if (this.owner != null) {
                    DiagnosticApplicationPlugin.openUrl((DiagnosticApplicationPlugin) this.owner.owner, url);
                }
            }
        } else if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }
}
