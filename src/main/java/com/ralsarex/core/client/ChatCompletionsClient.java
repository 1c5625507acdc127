/*
 * Implements AiOperations over an HTTP chat-completions endpoint. prompt turns the prompt context
 * into a JSON body, POSTs it to baseUrl plus /chat/completions, and reads the first choice's
 * message content as the reply. The system prompt always comes first, then each message in order;
 * an image message is sent as a text part plus a base64 data URL part. Non-2xx statuses, I/O
 * errors and interrupts all become RalsaRexException.
 */
package com.ralsarex.core.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.model.Message;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;
import com.ralsarex.core.client.model.Role;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Locale;

/**
 * 通过 chat-completions HTTP 接口访问模型的客户端。
 */
public class ChatCompletionsClient implements AiOperations {

    /**
     * One mapper shared by all instances, used to build request bodies and parse replies; it keeps
     * no per-call state.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * One HTTP client per instance, reused across calls.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final String baseUrl;
    private final String model;
    private final String apiKey;

    public ChatCompletionsClient(String baseUrl, String model, String apiKey) {
        this.baseUrl = baseUrl;
        this.model = model;
        this.apiKey = apiKey;
    }

    @Override
    public Response prompt(String agentName, PromptContext promptContext) throws RalsaRexException {
        ObjectNode body = MAPPER.createObjectNode().put("model", model);
        ArrayNode messages = body.putArray("messages");
        messages.addObject().put("role", "system").put("content", promptContext.systemPrompt());
        for (Message message : promptContext.messages()) {
            ObjectNode node = messages.addObject().put("role", message.role().name().toLowerCase(Locale.ROOT));
            // Only imageBytes decides the form: a plain message keeps content as a string, while
            // an image message needs the array form.
            if (message.imageBytes() == null) {
                node.put("content", message.content());
                continue;
            }
            // 多模态消息：文本与 data URL 形式的图片
            ArrayNode parts = node.putArray("content");
            parts.addObject().put("type", "text").put("text", message.content());
            // For example, bytes {1, 2, 3} with image/png give data:image/png;base64,AQID.
            parts.addObject().put("type", "image_url").putObject("image_url").put("url",
                    "data:" + message.mimeType() + ";base64," + Base64.getEncoder().encodeToString(message.imageBytes()));
        }

        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + "/chat/completions"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        // A null or empty key sends no Authorization header.
        if (apiKey != null && !apiKey.isEmpty()) {
            request.header("Authorization", "Bearer " + apiKey);
        }
        try {
            HttpResponse<String> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // Integer division treats 200 to 299 as success; for example, 404/100 is 4. The error
            // body goes into the exception message.
            if (response.statusCode() / 100 != 2) {
                throw new RalsaRexException("Model call for agent '" + agentName + "' failed with status "
                        + response.statusCode() + ": " + response.body());
            }
            JsonNode reply = MAPPER.readTree(response.body());
            // path() returns a missing node rather than null, so a reply without choices gives an
            // empty string instead of an exception.
            return new Response(new Message(Role.ASSISTANT, reply.path("choices").path(0).path("message").path("content").asText()));
        } catch (IOException e) {
            throw new RalsaRexException("Model call for agent '" + agentName + "' failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new RalsaRexException("Model call for agent '" + agentName + "' was interrupted", e);
        }
    }
}
