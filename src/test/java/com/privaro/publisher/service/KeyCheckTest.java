/*
 * Checks KeyCheck against a mock server that answers in call order. Each provider's check sends
 * its key in that API's header form, and the outcomes follow the replies: an empty JSON body
 * passes OpenAI, and a 400 rejects Gemini but only leaves Claude FAILED and inconclusive. A 403
 * rejects Unsplash, and a key with a newline or a server that is gone never counts as valid.
 */
package com.privaro.publisher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.jupiter.api.Test;

class KeyCheckTest {

    private final OkHttpClient client = new OkHttpClient();

    @Test
    void eachProviderSendsItsKeyTheWayItsApiExpects() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The trailing slash is stripped so each check can append its own path to the base.
            String base = server.url("").toString().replaceAll("/$", "");
            // Responses are served in enqueue order, so these four line up with the four checks
            // below in the order they run.
            server.enqueue(new MockResponse().setBody("{}"));
            server.enqueue(new MockResponse().setResponseCode(400));
            server.enqueue(new MockResponse().setResponseCode(400));
            server.enqueue(new MockResponse().setResponseCode(403));

            // The spaces around the key must be trimmed before sending, as the header assertion
            // after this shows.
            assertTrue(KeyCheck.openAi(" sk-1 ", base, client).valid());
            assertEquals("Bearer sk-1", server.takeRequest().getHeader("Authorization"));
            assertEquals(KeyCheck.Outcome.REJECTED, KeyCheck.gemini("g", base, client).outcome());
            assertEquals("g", server.takeRequest().getHeader("x-goog-api-key"));
            KeyCheck.Result claude = KeyCheck.claude("c", base, client);
            assertEquals(KeyCheck.Outcome.FAILED, claude.outcome());
            assertTrue(claude.inconclusive());
            assertEquals("c", server.takeRequest().getHeader("x-api-key"));
            assertEquals(KeyCheck.Outcome.REJECTED, KeyCheck.unsplash("u", base, client).outcome());
            assertEquals("Client-ID u", server.takeRequest().getHeader("Authorization"));
        }
    }

    @Test
    void anUnusableKeyOrServerIsNotAPass() throws IOException {
        MockWebServer server = new MockWebServer();
        server.start();
        String base = server.url("").toString().replaceAll("/$", "");
        // A newline cannot go into an HTTP header, and such a key must read as REJECTED rather
        // than as a server fault.
        assertEquals(KeyCheck.Outcome.REJECTED, KeyCheck.openAi("bad\nkey", base, client).outcome());
        server.shutdown();
        // After shutdown nothing listens at base, so the connection fails and must read as
        // UNREACHABLE, not as a pass.
        assertEquals(KeyCheck.Outcome.UNREACHABLE, KeyCheck.openAi("k", base, client).outcome());
    }
}
