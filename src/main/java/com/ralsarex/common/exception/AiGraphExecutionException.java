/*
 * Failure of a graph run, such as no usable plan or an aborted node, with the node's error kept as
 * the cause.
 */
package com.ralsarex.common.exception;

public class AiGraphExecutionException extends RalsaRexException {

    public AiGraphExecutionException(String message) {
        super(message);
    }

    public AiGraphExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
