/*
 * On each resume, broadcasts an intent that asks for the system bar to be shown, but only when the
 * device mode is 2 and DeviceCheck does not report Android 10.
 */
package patch;

import android.content.Intent;

import com.peldatix.MainActivity;
import com.draronex.diagnostic.framework.DeviceCompat;
import app.log.DeviceCheck;

public final class SystemBarPatch implements Patch {
    @Override
    final public PatchStage getStage() {
        return PatchStage.WhenResume;
    }

    @Override
    final public void apply(MainActivity mainActivity) {
        if (DeviceCompat.getDeviceMode(mainActivity) != 2 || DeviceCheck.isAndroid10()) {
            return;
        }

        // The intent carries only an action, with no extras or target package.
        Intent intent = new Intent();
        intent.setAction("com.android.systembar.show");
        mainActivity.sendBroadcast(intent);
    }
}
