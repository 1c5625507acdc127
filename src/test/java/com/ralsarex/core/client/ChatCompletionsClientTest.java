/*
 * Runs the client against a local JDK HttpServer on a free loopback port. One route captures the
 * request body and the Authorization header and returns a canned reply; the other always answers
 * 500. The test checks the JSON sent, the message order, the image as a data URL, and that a 500
 * becomes RalsaRexException.
 */
package com.ralsarex.core.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.model.Message;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Role;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ChatCompletionsClientTest {

    @Test
    void postsTheChatAndReadsTheReply() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // An array is used because the handler lambda cannot assign local variables.
        String[] received = new String[2];
        server.createContext("/v1/chat/completions", exchange -> {
            received[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received[1] = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"hi there\"}}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/broken/chat/completions", exchange -> {
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            PromptContext prompt = new PromptContext("be brief", List.of(
                    new Message(Role.USER, "look", null, null, new byte[]{1, 2, 3}, "image/png"),
                    new Message(Role.ASSISTANT, "earlier")));

            // The base includes /v1, so the /chat/completions path the client appends hits the
            // route above.
            Message reply = new ChatCompletionsClient(base + "/v1", "m1", "secret").prompt("agent", prompt).message();
            assertEquals(Role.ASSISTANT, reply.role());
            assertEquals("hi there", reply.content());
            assertEquals("Bearer secret", received[1]);
            JsonNode sent = new ObjectMapper().readTree(received[0]);
            assertEquals("m1", sent.get("model").asText());
            // Index 0 is the system prompt, so the prompt's own messages start at index 1.
            assertEquals("system", sent.at("/messages/0/role").asText());
            assertEquals("be brief", sent.at("/messages/0/content").asText());
            assertEquals("user", sent.at("/messages/1/role").asText());
            assertEquals("look", sent.at("/messages/1/content/0/text").asText());
            // The bytes 1, 2, 3 encode to AQID.
            assertEquals("data:image/png;base64,AQID", sent.at("/messages/1/content/1/image_url/url").asText());
            assertEquals("assistant", sent.at("/messages/2/role").asText());
            assertEquals("earlier", sent.at("/messages/2/content").asText());

            // The key is empty, so no Authorization header is sent, and the 500 status makes
            // prompt throw.
            assertThrows(RalsaRexException.class, () -> new ChatCompletionsClient(base + "/broken", "m1", "").prompt("agent", prompt));
        } finally {
            // Stops the server at once, freeing the port even when an assertion fails.
            server.stop(0);
        }
    }
}
