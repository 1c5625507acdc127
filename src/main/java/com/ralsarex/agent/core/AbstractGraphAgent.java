/*
 * Base for agents that run a graph of nodes. Subclasses implement orchestrateGraph, which takes
 * node holder objects keyed by name, and may override the hooks for graph start, node status, node
 * failure and graph completion. Every hook does nothing by default except onNodeException, which
 * returns ABORT.
 */
package com.ralsarex.agent.core;

import com.ralsarex.agent.enumeration.NodeExceptionStrategy;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.common.exception.RalsaRexException;

import java.util.Map;

/**
 * 图智能体：编排一组节点，并在图与节点的各个阶段回调钩子。
 */
public abstract class AbstractGraphAgent<I, O, S> extends AbstractAgent {

    public abstract O orchestrateGraph(Map<String, Object> nodeResources, AiInvocationContext<?> ctx) throws RalsaRexException;

    protected void onGraphStart(AiInvocationContext<?> ctx) {
    }

    protected void onNodeStatusChange(String nodeName, String status, AiInvocationContext<?> ctx) {
    }

    /**
     * Aborts the graph by default; RETRY here would repeat a failing node for ever.
     */
    protected NodeExceptionStrategy onNodeException(String nodeName, Throwable cause, AiInvocationContext<?> ctx) {
        return NodeExceptionStrategy.ABORT;
    }

    protected void onGraphComplete(AiInvocationContext<?> ctx, O result) {
    }
}
