/*
 * Shared base of unit and graph agents, reading the model client from an invocation context.
 */
package com.ralsarex.agent.core;

import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.core.client.AiOperations;

abstract class AbstractAgent {

    protected AiOperations getAiOperations(AiInvocationContext<?> ctx) {
        return ctx.getAiOperations();
    }
}
