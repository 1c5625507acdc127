/*
 * Base for agents that run as one call. preExecute may check or reject input, execute produces the
 * result, and onException handles a failure. By default preExecute does nothing and execute
 * returns null.
 */
package com.ralsarex.agent.core;

import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.common.exception.RalsaRexException;

/**
 * 单元智能体：一次调用的前置、执行与异常三个阶段，子类按需覆盖。
 */
public abstract class AbstractUnitAgent<I, O> extends AbstractAgent {

    public void preExecute(AiInvocationContext<I> ctx) throws RalsaRexException {
    }

    public O execute(AiInvocationContext<I> ctx) throws RalsaRexException {
        return null;
    }

    /**
     * Passes the failure on, wrapped when it is not a RalsaRexException already.
     */
    public O onException(AiInvocationContext<I> ctx, Throwable ex) throws RalsaRexException {
        if (ex instanceof RalsaRexException rex) {
            throw rex;
        }
        // Any other throwable becomes a RalsaRexException that names the agent and keeps the
        // original as its cause.
        throw new RalsaRexException("Agent '" + ctx.getAgentName() + "' failed: " + ex, ex);
    }
}
