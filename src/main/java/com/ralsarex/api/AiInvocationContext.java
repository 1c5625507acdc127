/*
 * Holds one agent call's name, argument array and model client. The array is stored as given and
 * is not copied.
 */
package com.ralsarex.api;

import com.ralsarex.core.client.AiOperations;

/**
 * 一次智能体调用的上下文：智能体名称、调用参数与访问模型的客户端。
 */
public class AiInvocationContext<T> {

    private final String agentName;
    private final Object[] args;
    private final AiOperations aiOperations;

    public AiInvocationContext(String agentName, Object[] args, AiOperations aiOperations) {
        this.agentName = agentName;
        this.args = args;
        this.aiOperations = aiOperations;
    }

    public String getAgentName() {
        return agentName;
    }

    public Object[] getArgs() {
        return args;
    }

    public AiOperations getAiOperations() {
        return aiOperations;
    }
}
