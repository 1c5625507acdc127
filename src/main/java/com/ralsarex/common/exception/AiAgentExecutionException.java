/*
 * Failure raised inside an agent, for example when moderation rejects the input.
 */
package com.ralsarex.common.exception;

public class AiAgentExecutionException extends RalsaRexException {

    public AiAgentExecutionException(String message) {
        super(message);
    }
}
