// Stand-in for Oracle Service Bus' com.bea.wli.sb.stages.impl.RuntimeLockManager, which locks the
// message context while a step's expressions read it: here the context's one lock.
package com.bea.wli.sb.stages.impl;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.stages.expressions.ExpressionExecutor;

public class RuntimeLockManager {

    public static RuntimeStepLockSet lockFor(MessageContext context, ExpressionExecutor executor, ExpressionExecutor[] executors) {
        context.lock.lock();
        return new RuntimeStepLockSet(context.lock);
    }
}
