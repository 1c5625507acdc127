/*
 * Checked base exception for the agent, client and graph failures in this code.
 */
package com.ralsarex.common.exception;

public class RalsaRexException extends Exception {

    public RalsaRexException(String message) {
        super(message);
    }

    public RalsaRexException(String message, Throwable cause) {
        super(message, cause);
    }
}
