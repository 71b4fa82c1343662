/*
 * Shows a non-cancelable message dialog in two steps. Set titleText, the message via setMessage
 * and okListener, then call show(activity) to build the view, fill it and size the window. The OK
 * button dismisses the dialog, then forwards the click to okListener.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draronex.diagnostic.framework.DeviceCompat;

public final class MessageDialog implements View.OnClickListener {

    public Activity activity;
    public String titleText;
    public String messageText;
    public View.OnClickListener okListener;
    public AlertDialog dialog;
    public View view;
    public TextView titleView;



    public MessageDialog() {
        this.view = null;
        this.dialog = null;
    }

    /**
     * Turns literal backslash-n and backslash-r pairs into real line breaks, so "a\nb" typed as
     * text prints on two lines. Null and empty text are left as they are.
     */
    public final void setMessage(String message) {
        messageText = message;
        if (!TextUtils.isEmpty(messageText)) {
            messageText = messageText.replace("\\n", "\n");
            messageText = messageText.replace("\\r", "\r");
        }
    }

    public final void show(Activity activity) {
        // A null, finishing or destroyed activity builds nothing, so dialog keeps its previous
        // value.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        this.activity = activity;
        this.dialog = new AlertDialog.Builder(this.activity).create();
        this.view = LayoutInflater.from(this.activity).inflate(2131492905, null);

        this.dialog.setCancelable(false);
        this.titleView =  this.view.findViewById(2131296447);

        TextView tv = (TextView) this.view.findViewById(2131296438);
        tv.setText(messageText);
        titleView.setText(titleText);
        Button buttonOk = this.view.findViewById(2131296333);

        buttonOk.setOnClickListener(this);



        if (this.dialog == null) return;
        // Shown before setting layout and content, so this view replaces the default content that
        // AlertDialog installs when shown.
        this.dialog.show();
        DisplayMetrics  dm = new DisplayMetrics();
        Display d = this.activity.getWindowManager().getDefaultDisplay();
        d.getMetrics(dm);
        // Width is half the screen. Height is 45% on screens up to 552 px tall and 35% otherwise,
        // or 55% when DeviceCompat.isF500Model() is true. A 1920x1080 screen gives 960 by 378.
        int width = dm.widthPixels/2;
        int height;
        if (dm.heightPixels <=552){
            height = (int)(dm.heightPixels * 0.45f);
        }else {
            height = (int)(dm.heightPixels * 0.35f);
        }

        if (DeviceCompat.isF500Model()){
            height = (int)(dm.heightPixels * 0.55f);
        }
         this.dialog.getWindow().setLayout(width, height);
        this.dialog.getWindow().setContentView(this.view);
    }

    @Override
    public void onClick(View v) {
        // Dismissed before okListener runs, and the listener gets the clicked OK button as its
        // view.
        this.dialog.dismiss();
        if (this.okListener != null) {
            this.okListener.onClick(v);
        }
    }
}
