/*
 * Base activity that turns the user's culture code into a Locale and applies it before
 * super.onCreate, so the subclass's resources load in that language. It then requests a fullscreen
 * layout and the notch window flag.
 */
package app.dialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.draronex.appcore.AppCore;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.settings.ApplicationProfileStore;

import java.util.Locale;

/**
 * Applies the user's language preference at activity start.
 */
public class LocaleActivity extends AppCompatActivity {

    public AppCore appCore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Zero resources turn off the transition animation for this activity.
        overridePendingTransition(0, 0);
        // Read before currentCulture, which prefers the live settings of the app core.
        appCore = AppCore.instance;

        String language = currentCulture();
        // Covers both a null and an empty code.
        if (TextUtils.isEmpty(language)) {
            language = "en";
        }

        Locale target;
        // The hyphen must come after the first character. "zh-TW" and "zh-HK" map to Traditional
        // Chinese and "zh-CN" to Simplified Chinese, while "fr-CA" becomes plain "fr" with its
        // region dropped.
        if (language.indexOf("-") > 0) {
            String[] parts = language.split("-");
            String suffix = parts[1].toLowerCase(Locale.ENGLISH);
            switch (suffix) {
                case "hk":
                case "tw":
                    target = Locale.TRADITIONAL_CHINESE;
                    break;
                case "cn":
                    target = Locale.SIMPLIFIED_CHINESE;
                    break;
                default:
                    target = new Locale(parts[0].toLowerCase());
                    break;
            }
        } else {
            target = new Locale(language.toLowerCase());
            // Case-sensitive: "br" maps to Portuguese (Brazil), but "BR" stays Locale("br").
            if (language.equals("br")) {
                target = new Locale.Builder()
                        .setLanguage("pt")
                        .setRegion("BR")
                        .build();
            }
        }

        // Sets the process default and the resource configuration before the activity is set up,
        // so string lookups from here on use the target locale.
        Locale.setDefault(target);
        Configuration config = getResources().getConfiguration();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        config.locale = target;
        getResources().updateConfiguration(config, metrics);

        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        CommonUtils.addNotchFlag(getWindow());
    }

    /**
     * The user's language code, taken from the running app core when its
     * settings are available, otherwise from the stored profile.
     */
    public final String currentCulture() {
        AppCore appCore = this.appCore;
        if (appCore != null && appCore.settings != null) {
            return appCore.settings.state.productInfo.getUserProfile().getCulture();
        }
        return ApplicationProfileStore.getApplicationProfile(this, true).getUserProfile().getCulture();
    }
}
