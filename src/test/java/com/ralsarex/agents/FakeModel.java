/*
 * Stub AiOperations that records each prompt context and returns a fixed reply. Its helpers build
 * a context named test and read the first message of the latest prompt.
 */
package com.ralsarex.agents;

import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.core.client.AiOperations;
import com.ralsarex.core.client.model.Message;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;
import com.ralsarex.core.client.model.Role;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers every prompt with one reply and keeps what it was sent.
 */
class FakeModel implements AiOperations {

    final List<PromptContext> sent = new ArrayList<>();
    private final String reply;

    FakeModel(String reply) {
        this.reply = reply;
    }

    @Override
    public Response prompt(String agentName, PromptContext promptContext) {
        sent.add(promptContext);
        return new Response(new Message(Role.ASSISTANT, reply));
    }

    <T> AiInvocationContext<T> context(Object... args) {
        return new AiInvocationContext<>("test", args, this);
    }

    Message lastUserMessage() {
        // Returns the first message of the most recent prompt, which for these agents is the user
        // message. It throws if no prompt was sent.
        return sent.get(sent.size() - 1).messages().get(0);
    }
}
