/*
 * Phone-state listener bound at construction to a NetworkContext. It receives signal-strength
 * changes and passes each one to PhoneStateListener's own handler before reading the signal level.
 */
package app.download2;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

public final class SignalStrengthListener extends PhoneStateListener {

    public final NetworkContext networkContext;

    public SignalStrengthListener(NetworkContext networkContext) {
        this.networkContext = networkContext;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        signalStrength.getLevel();
        this.networkContext.getClass();
    }
}
