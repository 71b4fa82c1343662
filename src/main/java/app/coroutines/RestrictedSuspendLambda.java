/*
 * Suspend lambda restricted to the empty coroutine context. Construction rejects any completion
 * whose context differs, and toString names the implemented function interface.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.FunctionBase;

public abstract class RestrictedSuspendLambda extends EmptyContextContinuation implements FunctionBase {
    private final int arity;

    public RestrictedSuspendLambda(Continuation completion) {
        super(completion);

        // A null completion is allowed and skips the context check.
        if (completion != null && completion.getContext() != EmptyCoroutineContext.INSTANCE) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
        } else {
            // Arity is fixed at 2 for every instance.
            this.arity = 2;
        }
    }

    @Override
    public int getArity() {
        return this.arity;
    }

    @Override
    public String toString() {
        if (this.getCompletion() == null) {
            // 以实现的函数接口名表示该 lambda
            String s = this.getClass().getGenericInterfaces()[0].toString();
            if (s.startsWith("kotlin.jvm.functions.")) {
                // Drops the 21-character prefix, so kotlin.jvm.functions.Function2<...> becomes
                // Function2<...>.
                s = s.substring(21);
            }
            return s;
        }
        return super.toString();
    }
}
