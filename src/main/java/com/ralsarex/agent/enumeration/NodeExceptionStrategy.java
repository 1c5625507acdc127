/*
 * Values a graph agent's onNodeException hook returns for a failed node.
 */
package com.ralsarex.agent.enumeration;

/**
 * 节点失败后图智能体的处理方式。
 */
public enum NodeExceptionStrategy {
    RETRY,
    SKIP,
    FALLBACK,
    ABORT
}
