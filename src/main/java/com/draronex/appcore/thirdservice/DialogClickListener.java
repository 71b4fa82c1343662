/*
 * Handles button clicks in the alerts shown by ScanCodeActivity, choosing what to do by the action
 * code fixed at construction. Code 0 opens the app's system details settings page; any other code
 * leaves through the activity's onBackPressed, which reports an empty scan result.
 */
package com.draronex.appcore.thirdservice;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class DialogClickListener implements DialogInterface.OnClickListener
{
    /**
     * 0 for the settings button and 1 for the dismiss button, as passed in by
     * ScanCodeActivity.showAlert.
     */
    public final int action;
    public final ScanCodeActivity activity;

    public DialogClickListener(ScanCodeActivity activity, int action)
    {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        ScanCodeActivity scanActivity = this.activity;
        switch (action)
        {
            case 0:
                {
                    // Open the app's system settings page so the user can grant the permission
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri uri = Uri.fromParts("package", scanActivity.getPackageName(), null);
                    intent.setData(uri);
                    scanActivity.startActivity(intent);
                    return;
                }

            default:
                scanActivity.onBackPressed();
                return;
        }
    }
}
