/*
 * Wraps the default link handling of a TextView so that a finger lift over one of two marker links
 * opens the matching agreement dialog through PolicyDialogHelper. Other touches, and lifts away
 * from any link, go to the default handling.
 */
package com.peldatix;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/** Routes taps on the license/privacy links in the policy text to dialogs. */
public final class PolicyLinkMovementMethod extends LinkMovementMethod {


    public final PolicyDialogHelper dialogHelper;
    public final TextView textView;

    public PolicyLinkMovementMethod(PolicyDialogHelper dialogHelper,
                                    TextView textView) {
        this.dialogHelper = dialogHelper;
        this.textView = textView;
    }

    @Override
    public final boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent touch) {
        if (touch.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(textView, spannable, touch);
        }
        int tapX = (int) touch.getX();
        int tapY = (int) touch.getY();
        // The offset is computed on the stored textView, not on the textView parameter.
        int offset = this.textView.getOffsetForPosition(tapX, tapY);
        URLSpan[] spans = spannable.getSpans(offset, offset, URLSpan.class);
        if (spans.length != 0) {
            String url = spans[0].getURL();
            if ("license_agreement_url".equals(url)) {
                dialogHelper.showAgreement(1);
            } else if ("privacy_policy_url".equals(url)) {
                dialogHelper.showAgreement(2);
            }
            // Any span under the tap consumes the event, even one whose URL matches neither
            // marker, so such links do nothing.
            return true;
        }
        return super.onTouchEvent(textView, spannable, touch);
    }


}
