// Stand-in for Oracle Service Bus' com.bea.wli.sb.stages.impl.RuntimeStepLockSet: the locks a step
// holds, released by unlock().
package com.bea.wli.sb.stages.impl;

import java.util.concurrent.locks.Lock;

public class RuntimeStepLockSet {

    private final Lock lock;

    RuntimeStepLockSet(Lock lock) {
        this.lock = lock;
    }

    public void unlock() {
        lock.unlock();
    }
}
