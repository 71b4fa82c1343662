/*
 * Marks one throwable as suppressed by another by calling Throwable.addSuppressed through
 * reflection. It does nothing when SuppressionMethods found no such method.
 */
package suppress;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

public class SuppressionHelper {
	
	public void addSuppressed(Throwable cause, Throwable exception) {
		try {
			Intrinsics.checkNotNullParameter(cause, "cause");
			Intrinsics.checkNotNullParameter(exception, "exception");
			Method method = SuppressionMethods.addSuppressedMethod;
			if (method != null) {
				// Null arguments fail the checks above and, like any exception from invoke, leave
				// through the same catch.
				method.invoke(cause, exception);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows checked exceptions from the reflective call without wrapping them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public SuppressionHelper() {
	}
}
