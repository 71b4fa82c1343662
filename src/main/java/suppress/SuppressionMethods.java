/*
 * Finds, once at class initialization, the public Throwable method named addSuppressed that takes
 * a single Throwable. It publishes that method as addSuppressedMethod, or null when the runtime
 * lacks it, for SuppressionHelper to invoke.
 */
package suppress;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

public abstract class SuppressionMethods {

    public static final Method addSuppressedMethod;

    static {
        Method[] throwableMethods = Throwable.class.getMethods();
        Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");

        Method found = null;
        for (Method method : throwableMethods) {
            if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                Class[] parameterTypes = method.getParameterTypes();
                Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                Object parameterType;
                // Other arities yield null, which never equals Throwable.class, so only the
                // one-argument Throwable overload can match.
                if (parameterTypes.length == 1) {
                    parameterType = parameterTypes[0];
                } else {
                    parameterType = null;
                }

                if (Intrinsics.areEqual(parameterType, Throwable.class)) {
                    found = method;
                    break;
                }
            }
        }

        // The first match wins; null here makes SuppressionHelper a no-op.
        addSuppressedMethod = found;

        // Scans for getSuppressed; the result is not kept
        for (int i = 0; i < throwableMethods.length; i++) {
            if (Intrinsics.areEqual(throwableMethods[i].getName(), "getSuppressed")) {
                break;
            }
        }
    }
}
