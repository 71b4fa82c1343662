/*
 * Declares a final subclass of ApiAwareSuppressionHelper with no members of its own.
 */
package diag.update;

import suppress.compat.ApiAwareSuppressionHelper;

public final class FirmwareUpdater extends ApiAwareSuppressionHelper
{

    public FirmwareUpdater()
    {
    }

}
