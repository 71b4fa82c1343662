/*
 * A failed result and a thrown exception each consume one retry, so the default of 2 allows at
 * most three doRequest calls. retryCount is never reset, so reusing an instance leaves fewer
 * retries.
 */
package com.draronex.diagnostic.framework;

import com.draronex.dcloud.models.StateResult;

/**
 * Runs doRequest and repeats a failed call while retryCount stays above zero.
 */
public abstract class RetryTask {

    public Exception lastException;

    public int retryCount = 2;

    public final Object execute() {
        StateResult result = null;
        try {
            result = doRequest();
            lastException = null;
            if (!isSuccess(result)) {
                if (retryCount > 0) {
                    retryCount--;
                    return execute();
                }
            }
            return result;
        } catch (Exception e) {
            // After the last failed attempt, lastException holds that attempt's exception and null
            // is returned; a normal return from doRequest clears it.
            lastException = e;
            if (retryCount > 0) {
                retryCount--;
                return execute();
            }
            return result;
        }
    }

    public abstract StateResult doRequest();

    public abstract boolean isSuccess(Object result);
}
