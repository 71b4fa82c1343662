/*
 * During WhenCreating, writes two system settings strings on devices whose screen type is 6 and
 * whose serial falls inside a fixed range.
 */
package patch;

import android.provider.Settings;
import android.text.TextUtils;

import com.peldatix.MainActivity;
import com.draronex.diagnostic.framework.DeviceCompat;

public final class StorageConfigPatch implements Patch {


    @Override
    final public PatchStage getStage() {
        return PatchStage.WhenCreating;
    }

    @Override
    final public void apply(MainActivity mainActivity) {

        if (DeviceCompat.getScreenType(mainActivity) != 6) {
            return;
        }

        String vciSerial = DeviceCompat.getSerialNo(mainActivity);
        // The bounds are compared as strings, so "H6-007700" is inside the range and "H6-008296"
        // is not; empty or "N/A" serials are skipped.
        if (!TextUtils.isEmpty(vciSerial) && !"N/A".equals(vciSerial)
                && vciSerial.compareTo("H6-007670") >= 0 && vciSerial.compareTo("H6-008295") <= 0) {

            // This one serial gets its own pair and returns before the general write.
            if (vciSerial.equals("H6-007744")) {
                Settings.System.putString(mainActivity.getContentResolver(),
                        "draronex_characters", "S+,6C,E1");
                Settings.System.putString(mainActivity.getContentResolver(),
                        "draronex_romsize", "32G");
                return;
            }

            Settings.System.putString(mainActivity.getContentResolver(),
                    "draronex_characters", "S+,6C,E2");
            Settings.System.putString(mainActivity.getContentResolver(),
                    "draronex_romsize", "64G");
        }
    }
}
