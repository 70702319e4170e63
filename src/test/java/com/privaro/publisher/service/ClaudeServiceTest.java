/*
 * Points ClaudeService at a local MockWebServer endpoint to check the request it builds for an
 * article, how it joins and cleans the text blocks of a reply, and which replies make complete
 * throw IOException. Each test builds a fresh service with key-1, and queued responses are used in
 * order.
 */
package com.privaro.publisher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClaudeServiceTest {

    private final MockWebServer server = new MockWebServer();

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    private ClaudeService service() {
        return new ClaudeService("key-1", server.url("/v1/messages").toString());
    }

    @Test
    void sendsTheArticlePromptAndReturnsTheCleanedText() throws Exception {
        // The reply mixes a preamble, an html code fence split across two text blocks, and a
        // tool_use block; only the text blocks are joined, and the preamble and fences are
        // stripped.
        server.enqueue(new MockResponse().setBody("{\"stop_reason\":\"end_turn\",\"content\":["
                + "{\"type\":\"text\",\"text\":\"Here:\\n```html\\n<h2>A</h2>\"},"
                + "{\"type\":\"tool_use\"},{\"type\":\"text\",\"text\":\"<p>B</p>\\n```\"}]}"));
        assertEquals("<h2>A</h2><p>B</p>", service().generateArticle("Title", "English", "claude-x"));

        RecordedRequest request = server.takeRequest();
        assertEquals("key-1", request.getHeader("x-api-key"));
        assertEquals("2023-06-01", request.getHeader("anthropic-version"));
        JsonObject payload = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        assertEquals("claude-x", payload.get("model").getAsString());
        // max_tokens must equal ArticlePrompt's figure for the configured article length, so the
        // test reads the same ConfigService setting.
        assertEquals(ArticlePrompt.maxOutputTokens(ConfigService.getInstance().getArticleLength()),
                payload.get("max_tokens").getAsInt());
        assertTrue(payload.get("system").getAsString().length() > 0);
        assertTrue(payload.getAsJsonArray("messages").get(0).getAsJsonObject()
                .get("content").getAsString().contains("Title"));
    }

    @Test
    void refusesTruncatedRepliesAndReportsApiErrors() {
        // Three replies are queued, one per complete call: one stopped at max_tokens, a 401 error,
        // and an empty content list; each must throw.
        server.enqueue(new MockResponse().setBody("{\"stop_reason\":\"max_tokens\",\"content\":"
                + "[{\"type\":\"text\",\"text\":\"<p>half\"}]}"));
        server.enqueue(new MockResponse().setResponseCode(401)
                .setBody("{\"error\":{\"message\":\"invalid x-api-key\"}}"));
        server.enqueue(new MockResponse().setBody("{\"content\":[]}"));

        assertThrows(IOException.class, () -> service().complete("p", "m", 10));
        IOException rejected = assertThrows(IOException.class, () -> service().complete("p", "m", 10));
        // The error message carries the status code followed by the API's own message.
        assertTrue(rejected.getMessage().contains("401 - invalid x-api-key"));
        assertThrows(IOException.class, () -> service().complete("p", "m", 10));
    }
}
