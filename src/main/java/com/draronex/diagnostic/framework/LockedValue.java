/*
 * Bundles a nullable Integer with a ReentrantLock and its Condition; using the condition requires
 * holding the lock.
 */
package com.draronex.diagnostic.framework;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class LockedValue {

    public final ReentrantLock lock = new ReentrantLock();
    public final Condition condition = this.lock.newCondition();
    public Integer value;
}
