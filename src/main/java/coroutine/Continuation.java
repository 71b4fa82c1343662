package coroutine;

import kotlin.coroutines.CoroutineContext;

/**
 * Continuation of a suspended coroutine.
 */
public interface Continuation {
    /**
     * The context of the coroutine that corresponds to this continuation.
     */
    CoroutineContext getContext();

    /**
     * Resumes the corresponding coroutine with the given result.
     */
    void resumeWith(Object result);
}
