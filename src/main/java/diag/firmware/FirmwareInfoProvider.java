/*
 * Builds a map describing the VCI firmware from stored settings: a code and a lowercase file name
 * derived from the stored VCI type, plus the stored version number. Returns null when either the
 * type is empty or no version is stored.
 */
package diag.firmware;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.framework.SettingsDispatcher;

import java.util.HashMap;
import java.util.Locale;

import R.StringHelper;

public final class FirmwareInfoProvider
{
    public static HashMap getFirmwareInfo()
    {
        // The SharedPreferences lookup below opens the file named by settings.prefsName, so this
        // assignment must come first to make it read the "Version" file.
        SettingsDispatcher.getInstance().prefsName = "Version";
        SettingsDispatcher settings = SettingsDispatcher.instance;
        HashMap map = new HashMap();
        String vciType = settings.getString2("vciType");

        if (TextUtils.isEmpty(vciType))
        {
            return null;
        }

        // For vciType "7" this gives "VCI7_VCI".
        map.put("firmwareCode", (new StringBuilder()).append("VCI").append(vciType).append("_VCI").toString());
        // The English locale keeps the lowercasing independent of the device's language setting.
        map.put("firmwareName", StringHelper.concatBuilderThree("VCI", vciType, ".BIN").toLowerCase(Locale.ENGLISH));
        String prefsName = (String) settings.prefsName;
        int vciVersion = ((Context) settings.context).getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt("vciVersion", -1);

        // The -1 default marks a missing "vciVersion" entry, which is treated like a missing type.
        if (vciVersion == -1)
        {
            return null;
        }
        else
        {
            map.put("firmwareVersion", Integer.valueOf(vciVersion));
            return map;
        }
    }
}
