/*
 * Builds and shows a full-screen dialog that displays an agreement page in a WebView. The page is
 * chosen from the agreement kind, the user's culture and the app's package name. showAgreement
 * takes the last package segment from getAppSuffix and the culture from getCulture2, which reads
 * the application's cached user profile or, failing that, the stored ApplicationProfile. The
 * activity field must be set before showing, since it supplies both the dialog context and the
 * package name.
 */
package com.peldatix;

import R.StringHelper;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import animation.StartPage;
import app.dialog.ActionClickListener;
import com.draronex.appcore.AppCore;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStore;

/** Shows the license/privacy agreement dialogs popped from the policy text. */
public final class PolicyDialogHelper {
    public SharedPreferences preferences;
    public AppCore appCore;
    /**
     * May be null, in which case getCulture2 reads the stored profile through appCore, so appCore
     * must then be set.
     */
    public DiagnosticApplication application;
    public MainActivity activity;
    public StartPage dialogHelper;
    public MessageDispatchHandler appState;
    /**
     * Inflates the policy dialog, sets the title, loads the online agreement
     * URL built from the app suffix and culture code, and shows the dialog.
     * @param something 1 for the license agreement, otherwise the privacy policy
     */
    public final void showAgreement(int something) {


        Dialog dialog = new Dialog(this.activity, 2131820711);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(2131492898);
        Window window = dialog.getWindow();
        // The white background and MATCH_PARENT layout make the dialog cover the whole window.
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.getDecorView().setSystemUiVisibility(1028);
        CommonUtils.addNotchFlag(window);
        WebView webView = (WebView) dialog.findViewById(2131296647);
        Button button = (Button) dialog.findViewById(2131296353);
        TextView textView = (TextView) dialog.findViewById(2131296600);
        // JavaScript is turned on so the loaded agreement page can run its scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        String appSuffix = getAppSuffix();
        getCulture2();
        String prefix;
        String suffix;

        // An empty culture, including the empty fallback from getCulture2, is treated like "zh-CN"
        // and picks the CN host and the CN page. Any other code, for example "fr-FR", picks the
        // global host and the EN page.
        if (getCulture2().isEmpty() || getCulture2().equals("zh-CN")) {
            prefix = "vendor-cn";
            suffix = "CN";
        } else {
            prefix = "vendor-global";
            suffix = "EN";
        }
        String engine;
        // Only 1 selects the license template path and title. 2, and every other value, show the
        // privacy one.
        if (something == 1) {

            engine = StringHelper.concatThree(
                    StringHelper.newBuilderFour("https://apigw.", prefix, ".example/padgdsvc/template/xy/", appSuffix, "/").toString(),
                    suffix, ".html");
            textView.setText(2131755997);
        } else {
            engine = StringHelper.concatThree(
                    StringHelper.newBuilderFour("https://apigw.", prefix, ".example/padgdsvc/template/ys/", appSuffix, "/").toString(),
                    suffix, ".html");
            textView.setText(2131755401);
        }
        webView.loadUrl(engine);
        button.setOnClickListener(new ActionClickListener(dialog, 2));
        dialog.show();
    }

    /**
     * Returns the last segment of this package name.
     */
    public String getAppSuffix() {
        String packageName = this.activity.getPackageName();
        // For a package a.b.c this returns "c". A name without the separator makes lastIndexOf
        // return -1, so the whole name comes back.
        return packageName.substring(packageName.lastIndexOf(46) + 1);
    }

    /**
     * Reads the user culture code from the cached diagnostic profile, falling
     * back to the stored {@link ApplicationProfile} when no profile is set.
     */
    public String getCulture2() {
        String culture;
        // When there is no application, or its cached profile has no user profile, the profile
        // store is read with the flag true. A null result from the store yields "" as the culture.
        if (application == null
                || application.settingsStore.productInfo.getUserProfile() == null) {
            ApplicationProfile applicationProfile =
                    ApplicationProfileStore.getApplicationProfile(appCore.context, true);
            culture = applicationProfile != null
                    ? applicationProfile.getUserProfile().getCulture()
                    : "";
        } else {
            culture = application.settingsStore.productInfo.getUserProfile().getCulture();
        }
        return culture;
    }


}
