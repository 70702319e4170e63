/*
 * Runs OpenAIService against a mock server at a /v1 base to check the requests it builds and how
 * it reads replies. Article generation posts a system and a user message from ArticlePrompt,
 * together with the model and a token bound derived from the configured article length. It then
 * strips code fences and surrounding chatter, and a reply cut off by the length limit is refused.
 * API errors surface both status and message, and image generation returns the base64 payload as a
 * PNG data URI.
 */
package com.privaro.publisher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OpenAIServiceTest {

    private MockWebServer server;
    private OpenAIService service;

    /**
     * A fresh server for each test keeps queued responses and recorded requests from leaking
     * between tests.
     */
    @BeforeEach
    void start() throws IOException {
        server = new MockWebServer();
        server.start();
        service = new OpenAIService("sk-test", server.url("/v1").toString());
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    /**
     * Builds the smallest chat completion body the service reads: one choice whose message holds
     * the content and whose finish_reason tells whether the reply was complete.
     */
    private void replyWith(String content, String finishReason) {
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", content);
        JsonObject choice = new JsonObject();
        choice.add("message", message);
        choice.addProperty("finish_reason", finishReason);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject body = new JsonObject();
        body.add("choices", choices);
        server.enqueue(new MockResponse().setBody(body.toString()));
    }

    @Test
    void articleRequestCarriesBothMessagesAndTheTokenBoundAndTheReplyIsCleaned() throws Exception {
        // The reply wraps the HTML in prose and an html fence; only the fragment between them may
        // survive.
        replyWith("Here is your article:\n```html\n<h2>Intro</h2><p>Text</p>\n```\nEnjoy!", "stop");

        String article = service.generateArticle("Home Gardening", "english", "gpt-test");

        assertEquals("<h2>Intro</h2><p>Text</p>", article);
        RecordedRequest request = server.takeRequest();
        assertEquals("/v1/chat/completions", request.getPath());
        assertEquals("Bearer sk-test", request.getHeader("Authorization"));
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        ArticlePrompt prompt = ArticlePrompt.forArticle("Home Gardening", "english");
        assertEquals("gpt-test", body.get("model").getAsString());
        // The expected bound is recomputed from the same shared config, so the assertion holds
        // whatever article length is currently set.
        assertEquals(ArticlePrompt.maxOutputTokens(ConfigService.getInstance().getArticleLength()),
                body.get("max_completion_tokens").getAsInt());
        JsonArray messages = body.getAsJsonArray("messages");
        assertEquals("system", messages.get(0).getAsJsonObject().get("role").getAsString());
        assertEquals(prompt.system(), messages.get(0).getAsJsonObject().get("content").getAsString());
        assertEquals("user", messages.get(1).getAsJsonObject().get("role").getAsString());
        assertEquals(prompt.user(), messages.get(1).getAsJsonObject().get("content").getAsString());
    }

    @Test
    void truncatedArticleIsRefused() {
        // A finish_reason of length means the model hit the token limit, so the half sentence must
        // raise IOException instead of being returned as an article.
        replyWith("<h2>Intro</h2><p>Half a sen", "length");

        assertThrows(IOException.class, () -> service.generateArticle("T", "arabic", "gpt-test"));
    }

    @Test
    void apiErrorMessageSurfaces() {
        // A 401 with an error body in the API's usual shape; the exception text must carry both
        // the status code and the server's message.
        server.enqueue(new MockResponse().setResponseCode(401)
                .setBody("{\"error\":{\"message\":\"Incorrect API key provided\"}}"));

        IOException e = assertThrows(IOException.class, () -> service.complete("Hi", "gpt-test"));
        assertTrue(e.getMessage().contains("401"), e.getMessage());
        assertTrue(e.getMessage().contains("Incorrect API key provided"), e.getMessage());
    }

    @Test
    void imageAnswerBecomesDataUri() throws Exception {
        // The base64 data under b64_json must come back unchanged after the data:image/png;base64,
        // prefix.
        server.enqueue(new MockResponse().setBody("{\"created\":1,\"data\":[{\"b64_json\":\"aGVsbG8=\"}]}"));

        String image = service.generateImage("A garden", "gpt-image-1", "low");

        assertEquals("data:image/png;base64,aGVsbG8=", image);
        RecordedRequest request = server.takeRequest();
        assertEquals("/v1/images/generations", request.getPath());
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        assertEquals("gpt-image-1", body.get("model").getAsString());
        assertEquals("low", body.get("quality").getAsString());
        assertEquals("A garden", body.get("prompt").getAsString());
    }
}
