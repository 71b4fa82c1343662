/*
 * Base continuation that reports the empty coroutine context instead of storing one, so subclasses
 * pass only a completion to the base constructor.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;

/**
 * 空上下文延续
 */
public abstract class EmptyContextContinuation extends BaseContinuationImpl {

    @Override
    public CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }

    public EmptyContextContinuation(Continuation completion) {
        super(completion);
    }
}
