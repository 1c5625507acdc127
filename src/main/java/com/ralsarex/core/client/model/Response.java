/*
 * Wraps the single reply message that AiOperations.prompt returns.
 */
package com.ralsarex.core.client.model;

public record Response(Message message) {
}
