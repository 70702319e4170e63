package com.privaro.publisher.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import lombok.extern.log4j.Log4j2;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp interceptor that retries transient failures with bounded exponential
 * backoff and jitter.
 *
 * <p><b>Idempotency guarantee — no duplicate posts.</b> Retries fire only when it
 * is provably safe to repeat a request:
 * <ul>
 *   <li>HTTP {@code 408/425/429} — the server rejected the request <em>without
 *       processing</em> it, so repeating cannot execute it twice;</li>
 *   <li>HTTP {@code 5xx} — retried only on {@linkplain #isIdempotent idempotent}
 *       methods, so a partially-processed create is never repeated;</li>
 *   <li>connection failure ({@link ConnectException}) — the connection was never
 *       established, so nothing reached the server;</li>
 *   <li>read/write timeout or broken pipe — only on idempotent methods.</li>
 * </ul>
 * Everything else ({@code 401/403/422}, a DNS failure, non-idempotent 5xx) is
 * returned or thrown immediately: those need operator- or config-side fixes, and a
 * blind retry would only burn time — or risk re-issuing a non-idempotent write on
 * an ambiguous server response.</p>
 *
 * <p>Stateless apart from its configuration.</p>
 */
@Log4j2
public class RetryInterceptor implements Interceptor {

    /** Rejected before processing — safe to repeat regardless of the method. */
    private static final Set<Integer> REJECTED_WITHOUT_PROCESSING =
            Set.of(HttpURLConnection.HTTP_CLIENT_TIMEOUT, 425, 429);

    /** Transient server-side failures — retried only for idempotent methods. */
    private static final Set<Integer> SERVER_ERRORS = Set.of(
            HttpURLConnection.HTTP_INTERNAL_ERROR,
            HttpURLConnection.HTTP_BAD_GATEWAY,
            HttpURLConnection.HTTP_UNAVAILABLE,
            HttpURLConnection.HTTP_GATEWAY_TIMEOUT);

    /** Methods that are safe to repeat when a response was lost mid-flight. */
    private static final Set<String> IDEMPOTENT_METHODS =
            Set.of("GET", "HEAD", "PUT", "DELETE", "OPTIONS", "TRACE");

    private static final int DEFAULT_MAX_ATTEMPTS = 4;           // 1 try + 3 retries
    private static final long DEFAULT_INITIAL_DELAY_MS = 1_000;  // 1s, then 2s, 4s (+jitter)
    private static final long MAX_DELAY_MS = 30_000;             // honors Retry-After up to here

    /** Sleep seam — production sleeps for real. */
    @FunctionalInterface
    public interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    private final int maxAttempts;
    private final long initialDelayMs;
    private final Sleeper sleeper;

    public RetryInterceptor() {
        this(DEFAULT_MAX_ATTEMPTS, DEFAULT_INITIAL_DELAY_MS, Thread::sleep);
    }

    /**
     * A maxAttempts below 1 makes no call at all and goes straight to the terminal IOException.
     */
    public RetryInterceptor(int maxAttempts, long initialDelayMs, Sleeper sleeper) {
        this.maxAttempts = maxAttempts;
        this.initialDelayMs = initialDelayMs;
        this.sleeper = sleeper;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        IOException lastFailure = null;

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            Response response = null;
            try {
                response = chain.proceed(request);

                // On the last attempt a retryable status such as 503 goes back to the caller as a
                // normal response, not as an exception.
                if (!shouldRetry(request, response.code()) || attempt == maxAttempts) {
                    return response;
                }

                long delay = delayFor(attempt, response);
                log.warn("{} returned HTTP {}; retrying in {} ms (attempt {}/{}).",
                        request.url().host(), response.code(), delay, attempt, maxAttempts);
                response.close();   // release the socket back to the pool before sleeping
                // Cleared so the catch block cannot close this response a second time.
                response = null;
                sleepOrGiveUp(delay);

            } catch (IOException e) {
                // Closes any response obtained before the failure so its connection isn't held.
                if (response != null) {
                    response.close();
                }
                // On the last attempt the IOException itself propagates, not a wrapper.
                if (!shouldRetry(request, e) || attempt == maxAttempts) {
                    throw e;
                }

                lastFailure = e;
                long delay = backoffDelay(attempt);
                log.warn("{} failed with {}; retrying in {} ms (attempt {}/{}).",
                        request.url().host(), e.getClass().getSimpleName(),
                        delay, attempt, maxAttempts);
                sleepOrGiveUp(delay);
            }
        }

        // Only reachable when maxAttempts is below one — kept as a defensive terminal case.
        throw lastFailure != null ? lastFailure
                : new IOException("Request failed after " + maxAttempts + " attempts: " + request.url());
    }

    /** Sleeps for the given delay; an interrupted thread stops retrying immediately. */
    private void sleepOrGiveUp(long delayMs) throws IOException {
        try {
            sleeper.sleep(delayMs);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Retry interrupted");
        }
    }

    /**
     * Honors the server's {@code Retry-After} hint when present (capped at
     * {@link #MAX_DELAY_MS}); otherwise falls back to exponential backoff.
     */
    private long delayFor(int attempt, Response response) {
        // Retry-After is honored only for HTTP responses; exception retries always use backoff.
        // "Retry-After: 0" retries with no wait.
        Long serverDelay = retryAfterMillis(response);
        return serverDelay != null ? Math.min(serverDelay, MAX_DELAY_MS) : backoffDelay(attempt);
    }

    /**
     * Parses the integer-seconds form of the {@code Retry-After} header (any other
     * form falls back to backoff). Negative or non-numeric values yield {@code null}.
     */
    private static Long retryAfterMillis(Response response) {
        String header = response.header("Retry-After");
        if (header == null || header.isBlank()) {
            return null;
        }
        try {
            long seconds = Long.parseLong(header.trim());
            // "120" yields 120000, which delayFor then caps at 30000.
            return seconds >= 0 ? seconds * 1000 : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** Exponential backoff ({@code initialDelay * 2^(attempt-1)}, capped) with up to ~50% random jitter. */
    private long backoffDelay(int attempt) {
        // With the defaults, attempt 1 waits 1000–1500 ms, attempt 2 2000–3000 ms and attempt 3
        // 4000–6000 ms. Jitter is added after the cap, so the wait can reach 45000 ms.
        long base = Math.min(initialDelayMs * (1L << (attempt - 1)), MAX_DELAY_MS);
        // nextLong's bound is exclusive, so jitter runs from 0 to base/2. A zero initial delay
        // gives nextLong(1), which is always 0.
        long jitter = ThreadLocalRandom.current().nextLong(base / 2 + 1);
        return base + jitter;
    }

    private static boolean shouldRetry(Request request, int statusCode) {
        // 408, 425 and 429 are retried for every method, POST included.
        if (REJECTED_WITHOUT_PROCESSING.contains(statusCode)) {
            return true;
        }
        return SERVER_ERRORS.contains(statusCode) && isIdempotent(request);
    }

    private static boolean shouldRetry(Request request, IOException e) {
        // A call the caller cancelled must not be silently retried.
        if (e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException)) {
            return false;
        }
        // Connection never established — nothing reached the server.
        if (e instanceof ConnectException) {
            return true;
        }
        // Timed out or broke after being sent — repeat only if the method is safe.
        boolean sentButUnanswered = e instanceof SocketTimeoutException
                || e instanceof SocketException;
        return sentButUnanswered && isIdempotent(request);
    }

    private static boolean isIdempotent(Request request) {
        // Uppercased with Locale.ROOT so a lowercase method still matches regardless of the
        // default locale.
        return IDEMPOTENT_METHODS.contains(request.method().toUpperCase(Locale.ROOT));
    }
}
