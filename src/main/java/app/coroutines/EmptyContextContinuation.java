package app.coroutines;

import coroutine.Continuation;
import coroutine.CoroutineContext;
import coroutine.EmptyCoroutineContext;

/**
 * 空上下文延续
 */
public abstract class EmptyContextContinuation extends BaseContinuation {

    /**
     * Always the empty context, whatever the completion carries. RestrictedSuspendLambda depends
     * on this.
     */
    @Override
    public CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }

    public EmptyContextContinuation(Continuation completion) {
        super(completion);
    }
}
