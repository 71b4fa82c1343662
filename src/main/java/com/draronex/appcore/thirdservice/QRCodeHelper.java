package com.draronex.appcore.thirdservice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.draronex.diagnostic.framework.WaitHolder;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.peldatix.DiagnosticApplicationPlugin;

import java.io.InputStream;

/**
 * Reads a QR code from a photo that the user picks from the gallery. The pick goes through the
 * plugin's activity (request code REQUEST_CHOICE_PHOTO, handed back by the plugin); the decoded
 * text, or "" when there is none, goes to the listener, then the thread waiting on
 * WaitHolder.waiter is woken.
 */
public final class QRCodeHelper {

    public static final int REQUEST_CHOICE_PHOTO = 2989;

    public interface RecognitionListener {
        void onRecognition(String resultCode);
    }

    private static QRCodeHelper instance;

    public final Activity activity;
    public RecognitionListener listener;

    private QRCodeHelper(Activity activity) {
        this.activity = activity;
    }

    public static synchronized QRCodeHelper getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            instance = new QRCodeHelper(activity);
        }
        return instance;
    }

    /** Opens the gallery; without a plugin the listener gets "" at once. */
    public final void choicePhoto(RecognitionListener listener) {
        this.listener = listener;
        DiagnosticApplicationPlugin plugin = DiagnosticApplicationPlugin.instance;
        if (plugin == null || plugin.cordova == null) {
            finish("");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        plugin.cordova.startActivityForResult(plugin, intent, REQUEST_CHOICE_PHOTO);
    }

    /** The picked photo (null when the pick was cancelled). */
    public static void onPhotoPicked(Uri uri) {
        QRCodeHelper helper = instance;
        if (helper == null) {
            return;
        }
        helper.finish(uri == null ? "" : helper.decode(uri));
    }

    private String decode(Uri uri) {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return "";
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            return new MultiFormatReader().decode(image).getText();
        } catch (Exception e) {
            Log.w("QRCodeHelper", "no code in " + uri + ": " + e);
            return "";
        }
    }

    private void finish(String text) {
        RecognitionListener l = this.listener;
        this.listener = null;
        if (l != null) {
            l.onRecognition(text);
        }
        WaitHolder.waiter.wake();
    }
}
