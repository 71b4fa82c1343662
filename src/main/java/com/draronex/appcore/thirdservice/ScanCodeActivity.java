/*
 * Hosts a barcode scan and hands the scanned text back to its caller in a SCAN_RESULT extra.
 * onCreate checks for a camera and for the camera permission, then either launches the scanner
 * through scanLauncher, asks for permission, or shows an alert. onRequestPermissionsResult
 * continues the same decision once the user answers. Alert buttons use DialogClickListener, which
 * either opens the app settings page or leaves through onBackPressed. onBackPressed always reports
 * RESULT_OK with an empty SCAN_RESULT. The static resultPending flag is cleared when the activity
 * is created and set again on back.
 */
package com.draronex.appcore.thirdservice;

import app.dialog.CallbackAdapter;
import com.draronex.appcore.R;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import me.dm7.barcodescanner.core.CameraUtils;

public class ScanCodeActivity extends AppCompatActivity
{
    /**
     * Ties the permission request made in onCreate to its answer in onRequestPermissionsResult.
     */
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 123;
    public static boolean resultPending = true;

    // Launches the barcode scanner
    public final ActivityResultLauncher<ScanOptions> scanLauncher =
            registerForActivityResult(new ScanContract(), new CallbackAdapter(this));

    /**
     * Mode 1 adds a positive button that opens settings, while every mode shows the negative
     * button, which backs out. The dialog is not cancelable, so these buttons are the only way to
     * close it.
     */
    public final void showAlert(int mode, int titleId, int messageId, int positiveTextId, int negativeTextId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId);
        builder.setCancelable(false);
        builder.setMessage(messageId);
        if (mode == 1)
        {
            builder.setPositiveButton(positiveTextId, new DialogClickListener(this, 0));
        }
        builder.setNegativeButton(negativeTextId, new DialogClickListener(this, 1));
        builder.show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result that carries data is relayed; otherwise the activity stays
        // open.
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("SCAN_RESULT", data.getStringExtra("SCAN_RESULT"));
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public final void onBackPressed()
    {
        // Cancelling still reports RESULT_OK, so callers tell a cancel from a scan by the empty
        // SCAN_RESULT.
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", "");
        setResult(Activity.RESULT_OK, intent);
        resultPending = true;
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zxl_capture);
        resultPending = false;

        // A default camera ID of -1 means there is no camera, which is shown as an alert with only
        // an OK button.
        if (CameraUtils.getDefaultCameraId() == -1)
        {
            showAlert(2, R.string.zxl_no_cameras, R.string.zxl_no_cameras_message,
                    0, R.string.zxl_OK);
        }
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST_CODE);
        }
        else
        {
            ScanOptions options = new ScanOptions();
            options.addExtra("SCAN_TYPE", 2);
            scanLauncher.launch(options);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE)
        {
            // If the user refused but the system would still show a rationale, the activity backs
            // out at once. Otherwise, as after a permanent refusal, an alert offers to open the
            // settings page.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                ScanOptions options = new ScanOptions();
                options.addExtra("SCAN_TYPE", 2);
                scanLauncher.launch(options);
            }
            else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA))
            {
                onBackPressed();
            }
            else
            {
                showAlert(1, R.string.zxl_permission_denied_title,
                        R.string.zxl_permission_denied_message,
                        R.string.zxl_open_settings, R.string.zxl_OK);
            }
        }
    }
}
