/*
 * Tests each unit agent against FakeModel: the fixed reply drives the agent's result, and
 * lastUserMessage shows what the agent sent. Covers text cleaning, JSON extraction, image
 * description and story, moderation, and the fallback reply.
 */
package com.ralsarex.agents;

import com.ralsarex.agents.data.DataCleanAgent;
import com.ralsarex.agents.data.ImageProcessAgent;
import com.ralsarex.agents.data.ImageStoryAgent;
import com.ralsarex.agents.data.JsonExtractorAgent;
import com.ralsarex.agents.flow.FallbackAgent;
import com.ralsarex.agents.security.ContentModerationAgent;
import com.ralsarex.common.exception.AiAgentExecutionException;
import com.ralsarex.core.client.model.Message;
import com.ralsarex.core.client.model.Role;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UnitAgentsTest {

    @Test
    void cleanSendsTheTextAndReturnsTheReply() throws Exception {
        FakeModel model = new FakeModel("hello world");
        // The text is sent unchanged, double space included, and the reply is returned as it is.
        assertEquals("hello world", new DataCleanAgent().execute(model.context("helo  wrld")));
        assertEquals(Role.USER, model.lastUserMessage().role());
        assertEquals("helo  wrld", model.lastUserMessage().content());
    }

    @Test
    void jsonExtractorStripsAJsonFence() throws Exception {
        // The fenced reply is unwrapped to the bare JSON object.
        FakeModel model = new FakeModel("```json\n{\"a\": 1}\n```");
        assertEquals("{\"a\": 1}", new JsonExtractorAgent().execute(model.context("a is 1")));
        assertEquals("a is 1", model.lastUserMessage().content());
    }

    @Test
    void imageAgentsSendTheBytesAsJpeg() throws Exception {
        byte[] image = {1, 2, 3};
        FakeModel model = new FakeModel("a picture");
        // Args are the image bytes, then the instruction; the bytes arrive labelled image/jpeg
        // whatever their content.
        assertEquals("a picture", new ImageProcessAgent().execute(model.context(image, "describe")));
        Message sent = model.lastUserMessage();
        assertEquals("describe", sent.content());
        assertArrayEquals(image, sent.imageBytes());
        assertEquals("image/jpeg", sent.mimeType());

        // With no instruction, the story agent sends its own default prompt.
        assertEquals("a picture", new ImageStoryAgent().execute(model.context(image)));
        assertEquals("请看这张图片，讲一个有趣的故事。", model.lastUserMessage().content());
        assertArrayEquals(image, model.lastUserMessage().imageBytes());
    }

    @Test
    void moderationBlocksUnsafeInAnyCase() {
        // A verdict of " unsafe. ", with spaces and a trailing period, still blocks the input.
        FakeModel unsafe = new FakeModel(" unsafe. ");
        // The args are joined with spaces into one message, so "bad" and "words" become "bad
        // words".
        assertThrows(AiAgentExecutionException.class, () -> new ContentModerationAgent().preExecute(unsafe.context("bad", "words")));
        assertEquals("bad words", unsafe.lastUserMessage().content());

        assertDoesNotThrow(() -> new ContentModerationAgent().preExecute(new FakeModel("SAFE").context("fine")));

        FakeModel idle = new FakeModel("UNSAFE");
        // No arguments means no model call and no block, even though this model would answer
        // UNSAFE.
        assertDoesNotThrow(() -> new ContentModerationAgent().preExecute(idle.context()));
        assertTrue(idle.sent.isEmpty());
    }

    @Test
    void fallbackSendsTheInputAndTheError() throws Exception {
        FakeModel model = new FakeModel("Sorry, please try again.");
        String reply = new FallbackAgent().onException(model.context("my order"), new IllegalStateException("timeout"));
        assertEquals("Sorry, please try again.", reply);
        // The fallback message puts the input and the exception message on two labelled lines.
        assertEquals("User Input: my order\nError details: timeout", model.lastUserMessage().content());
    }
}
