/*
 * Tests RetryInterceptor through a real OkHttpClient against a MockWebServer, built with 3, 100
 * and a sleeper that records each wait instead of sleeping. The three cases check that a GET is
 * retried on 5xx answers using Retry-After, that a POST answered 500 is not repeated, and that a
 * POST answered 429 is retried until the three attempts are used up.
 */
package com.privaro.publisher.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RetryInterceptorTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Each delay the interceptor asks for is stored here and not slept, so tests run at once and
     * can inspect the delays.
     */
    private final List<Long> sleeps = new ArrayList<>();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new RetryInterceptor(3, 100, sleeps::add))
            .build();

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    private int call(String method) throws IOException {
        // OkHttp rejects a body on GET, so only the other methods get a small JSON body.
        RequestBody body = method.equals("GET") ? null : RequestBody.create("{}", MediaType.get("application/json"));
        Request request = new Request.Builder().url(server.url("/x")).method(method, body).build();
        try (Response response = client.newCall(request).execute()) {
            return response.code();
        }
    }

    @Test
    void retriesAGetOnServerErrorsAndHonoursRetryAfter() throws IOException {
        server.enqueue(new MockResponse().setResponseCode(503).setHeader("Retry-After", "120"));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(200));
        assertEquals(200, call("GET"));
        assertEquals(3, server.getRequestCount());
        // Retry-After asked for 120 seconds, but the recorded wait is 30,000 ms.
        assertEquals(30_000L, sleeps.get(0));
        // The wait after a 500 without a Retry-After header must fall between 200 and 300 ms.
        assertEquals(true, sleeps.get(1) >= 200 && sleeps.get(1) <= 300);
    }

    @Test
    void neverRepeatsAPostThatTheServerMayHaveProcessed() throws IOException {
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(500, call("POST"));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    void retriesAPostTheServerRejectedUnprocessedUntilAttemptsRunOut() throws IOException {
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(429));
        }
        assertEquals(429, call("POST"));
        assertEquals(3, server.getRequestCount());
        // Three attempts mean two waits between them; the last 429 is returned to the caller.
        assertEquals(2, sleeps.size());
    }
}
