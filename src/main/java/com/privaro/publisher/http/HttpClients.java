package com.privaro.publisher.http;

import java.time.Duration;

import okhttp3.OkHttpClient;

/**
 * Factory for the application's {@link OkHttpClient} instances.
 *
 * <p>Centralizing construction gives every service the same transport posture —
 * explicit connect/read/write timeouts (the OkHttp defaults allow a call to
 * block indefinitely) and the {@link RetryInterceptor} — without each service
 * repeating the wiring.</p>
 */
public final class HttpClients {

    /** TCP connection and request-write timeout: a wedged peer should fail fast. */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(30);

    /**
     * Static factory only.
     */
    private HttpClients() {
    }

    /** Standard client for short API calls — 60s wall for read. */
    public static OkHttpClient standard() {
        return withReadTimeout(Duration.ofSeconds(60));
    }

    /**
     * Long-running client for heavy operations such as AI generation and
     * binary downloads.
     */
    public static OkHttpClient longRunning() {
        // Two minutes per read, against 60s for the standard client.
        return withReadTimeout(Duration.ofMinutes(2));
    }

    /**
     * Builds a client with a specific read timeout and the retry interceptor.
     *
     * @param readTimeout per-read wait; how long a call waits on a server
     *                    response once the connection is open
     */
    public static OkHttpClient withReadTimeout(Duration readTimeout) {
        // Each call builds a fresh client with its own connection pool and dispatcher, so keep the
        // instance instead of building one per request. Added as an application interceptor, which
        // may call proceed more than once; the retry loop depends on that.
        return new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT)
                .writeTimeout(CONNECT_TIMEOUT)
                .readTimeout(readTimeout)
                .addInterceptor(new RetryInterceptor())
                .build();
    }
}
