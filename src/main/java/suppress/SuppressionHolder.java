/*
 * Holds one shared FirmwareUpdater, created when this class is first initialized.
 */
package suppress;

import diag.update.FirmwareUpdater;

public abstract class SuppressionHolder {
    public static final FirmwareUpdater instance = new FirmwareUpdater();
}
