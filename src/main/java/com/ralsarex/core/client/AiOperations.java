/*
 * Single-call model interface: an implementation sends a prompt context for a named agent and
 * returns the reply, or throws RalsaRexException.
 */
package com.ralsarex.core.client;

import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;

/**
 * 模型客户端：把提示发给模型并取回它的回复。
 */
public interface AiOperations {

    Response prompt(String agentName, PromptContext promptContext) throws RalsaRexException;
}
