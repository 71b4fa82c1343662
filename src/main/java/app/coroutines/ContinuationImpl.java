/*
 * Kotlin-style continuation that stores its coroutine context and caches an intercepted
 * continuation. intercepted() fills the cache with the continuation itself on its first call.
 * releaseIntercepted() then replaces the cache with CompletedContinuation.INSTANCE.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.CompletedContinuation;
import kotlin.jvm.internal.Intrinsics;

/**
 * 延续实现
 */
public abstract class ContinuationImpl extends BaseContinuationImpl {
    /**
     * Null until intercepted() first runs; releaseIntercepted() then sets it to
     * CompletedContinuation.INSTANCE.
     */
    private transient Continuation intercepted;
    private final CoroutineContext _context;

    public ContinuationImpl(Continuation completion, CoroutineContext context) {
        super(completion);
        this._context = context;

    }

    @Override
    public CoroutineContext getContext() {
        CoroutineContext context = this._context;
        // Kotlin's checkNotNull throws NullPointerException here when the constructor received a
        // null context, so every caller below fails fast on it.
        Intrinsics.checkNotNull(context);
        return context;
    }

    public final Continuation intercepted() {
        Continuation continuation = this.intercepted;
        if (continuation == null) {
            // 上下文中没有拦截器，直接使用自身
            this.getContext();
            continuation = this;

            // Cached so later calls return the same object without checking the context again.
            this.intercepted = continuation;
        }

        return continuation;
    }

    @Override
    public void releaseIntercepted() {
        Continuation continuation = this.intercepted;
        // Taken for any stored value besides null or this, including CompletedContinuation.INSTANCE from
        // an earlier release.
        if (continuation != null && continuation != this) {
            this.getContext();
            // 上下文中没有拦截器可供释放
            Intrinsics.checkNotNull(null);
            throw null;
        }

        this.intercepted = CompletedContinuation.INSTANCE;
    }
}
