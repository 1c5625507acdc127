/*
 * Record for one chat message. The two-argument constructor makes a plain text message with every
 * other field set to null.
 */
package com.ralsarex.core.client.model;

/**
 * 一条对话消息；图片消息另带图片字节及其 MIME 类型。
 */
public record Message(Role role, String content, String name, String toolCallId, byte[] imageBytes, String mimeType) {

    public Message(Role role, String content) {
        this(role, content, null, null, null, null);
    }
}
