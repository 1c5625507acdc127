/*
 * A system prompt plus ordered messages, sent together as one model request.
 */
package com.ralsarex.core.client.model;

import java.util.List;

public record PromptContext(String systemPrompt, List<Message> messages) {
}
