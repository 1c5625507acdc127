/*
 * Message senders; the client sends each name lowercased as the JSON role.
 */
package com.ralsarex.core.client.model;

public enum Role {
    USER,
    ASSISTANT
}
