package com.privaro.publisher.service;

import com.privaro.publisher.http.HttpClients;

import java.io.IOException;
import java.time.Duration;
import java.util.Set;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Verifies a provider API key against the provider itself.
 *
 * <p>Each check lists models or photos rather than generating anything.
 */
public final class KeyCheck {

    /** What the server actually said. Only {@link #VALID} is a pass. */
    public enum Outcome {
        /** The server accepted the key. */
        VALID,
        /** The key was rejected by the server, or could not be sent as an HTTP header. */
        REJECTED,
        /** The server could not be reached. */
        UNREACHABLE,
        /** The server answered with an unexpected error status. */
        FAILED,
        /** No check exists for this key. */
        UNSUPPORTED
    }

    /**
     * A check result. Only {@link Outcome#REJECTED} is a verdict against the key;
     * {@link Outcome#UNREACHABLE} says nothing about the key at all, so callers must not treat it as a failure.
     */
    public record Result(Outcome outcome, int httpStatus) {

        /** A result for a key that cannot be checked. */
        public static Result unsupported() {
            // A status of 0 means no HTTP response was received.
            return new Result(Outcome.UNSUPPORTED, 0);
        }

        /** Whether the server accepted the key. */
        public boolean valid() {
            return outcome == Outcome.VALID;
        }

        /**
         * True when the check reached no verdict on the key – no connection, an unexpected status, or
         * no check available.
         */
        public boolean inconclusive() {
            // FAILED, UNREACHABLE and UNSUPPORTED all count as inconclusive.
            return outcome != Outcome.VALID && outcome != Outcome.REJECTED;
        }
    }

    private static final String OPENAI_BASE = "https://api.openai.com";
    private static final String ANTHROPIC_BASE = "https://api.anthropic.com";
    private static final String GEMINI_BASE = "https://generativelanguage.googleapis.com";
    private static final String UNSPLASH_BASE = "https://api.unsplash.com";

    private static final Set<Integer> UNAUTHORIZED = Set.of(401, 403);

    /** Gemini also answers a bad key with 400, so that status counts as a rejection too. */
    private static final Set<Integer> GEMINI_REJECTED = Set.of(400, 401, 403);

    private KeyCheck() {
    }

    // One shared client for all checks.
    private static final class Client {
        /**
         * The holder class defers creating the client until the first check runs. Class
         * initialisation makes that creation thread-safe.
         */
        static final OkHttpClient INSTANCE = HttpClients.withReadTimeout(Duration.ofSeconds(20));
    }


    /** Verifies an OpenAI API key by listing models. */
    public static Result openAi(String apiKey) {
        return openAi(apiKey, OPENAI_BASE, Client.INSTANCE);
    }

    /** Verifies an Anthropic API key by listing models. */
    public static Result claude(String apiKey) {
        return claude(apiKey, ANTHROPIC_BASE, Client.INSTANCE);
    }

    /** Verifies a Gemini API key by listing models. */
    public static Result gemini(String apiKey) {
        return gemini(apiKey, GEMINI_BASE, Client.INSTANCE);
    }

    /** Verifies an Unsplash access key by listing one photo. */
    public static Result unsplash(String accessKey) {
        return unsplash(accessKey, UNSPLASH_BASE, Client.INSTANCE);
    }


    /**
     * These package-private overloads take the base URL and client as arguments. The public
     * methods pass in the real endpoints.
     */
    static Result openAi(String apiKey, String baseUrl, OkHttpClient client) {
        return run(client, () -> new Request.Builder()
                .url(baseUrl + "/v1/models")
                .header("Authorization", "Bearer " + apiKey.trim()), UNAUTHORIZED);
    }

    static Result claude(String apiKey, String baseUrl, OkHttpClient client) {
        return run(client, () -> new Request.Builder()
                .url(baseUrl + "/v1/models")
                .header("x-api-key", apiKey.trim())
                .header("anthropic-version", "2023-06-01"), UNAUTHORIZED);
    }

    static Result gemini(String apiKey, String baseUrl, OkHttpClient client) {
        // The key goes in a header rather than the URL.
        return run(client, () -> new Request.Builder()
                .url(baseUrl + "/v1beta/models?pageSize=1")
                .header("x-goog-api-key", apiKey.trim()), GEMINI_REJECTED);
    }

    static Result unsplash(String accessKey, String baseUrl, OkHttpClient client) {
        return run(client, () -> new Request.Builder()
                .url(baseUrl + "/photos?per_page=1")
                .header("Authorization", "Client-ID " + accessKey.trim()), UNAUTHORIZED);
    }


    private static Result run(OkHttpClient client,
                              Supplier<Request.Builder> request,
                              Set<Integer> rejectedCodes) {
        // The builder comes from a supplier so that header() runs inside this try. An invalid key
        // then surfaces here as an IllegalArgumentException. The middle get() sets the GET method.
        try (Response response = client.newCall(request.get().get().build()).execute()) {
            int code = response.code();
            // Any 2xx status is a pass.
            if (response.isSuccessful()) return new Result(Outcome.VALID, code);
            // Statuses outside the rejection set, such as 429 or 500, become FAILED. A 400 is
            // REJECTED for Gemini but FAILED for the other providers.
            return new Result(rejectedCodes.contains(code) ? Outcome.REJECTED : Outcome.FAILED, code);
        } catch (IOException | IllegalArgumentException e) {
            // IOException: no connection. IAE covers an API key OkHttp will not accept as an HTTP
            // header value.
            return new Result(e instanceof IOException ? Outcome.UNREACHABLE : Outcome.REJECTED, 0);
        }
    }
}
