/*
 * Picks how to add a suppressed exception. SDK levels below 19 go through the reflective helper;
 * everything else, including a null SdkVersion.value, calls Throwable.addSuppressed directly.
 */
package suppress.compat;

import kotlin.jvm.internal.Intrinsics;

import suppress.SuppressionHelper;

public class ApiAwareSuppressionHelper extends SuppressionHelper {

    @Override
    public final void addSuppressed(Throwable cause, Throwable exception) {
    	Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        Integer sdkVersion = SdkVersion.value;
        if (sdkVersion != null && sdkVersion.intValue() < 19) {
           super.addSuppressed(cause, exception);
        } else {
           cause.addSuppressed(exception);
        }
    }
}
