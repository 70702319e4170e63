/*
 * Sends prompts to the Anthropic Messages API over OkHttp and returns the reply text. Both public
 * operations build a one-message JSON payload and pass it to send. Send posts the payload with the
 * key and version headers, turns a non-success status into an IOException carrying the API's own
 * error message, and hands the body to extractText. Article generation adds a system prompt and a
 * token cap taken from the configured length, then cleans the HTML result. The complete method
 * takes the cap from its caller and trims the reply.
 */
package com.privaro.publisher.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privaro.publisher.http.HttpClients;
import com.privaro.publisher.util.HtmlCleaner;

import java.io.IOException;
import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Thin client over the Anthropic Messages API. Builds the request per operation,
 * sanitizes the result, and translates API errors and truncation into
 * user-facing exceptions.
 */
public class ClaudeService {
    private static final String API_URL = "https://api.anthropic.com/v1/messages";
    private static final String API_VERSION = "2023-06-01";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** Token cap for short replies. */
    public static final int SHORT_REPLY_MAX_TOKENS = 16_000;

    /**
     * Default truncation message, used by the two-argument send and by the package-visible
     * extractText.
     */
    private static final String ARTICLE_TRUNCATED =
            "توقف Claude قبل إكمال المقال (بلغ الحد الأقصى للطول). اختر طولًا أقصر في الإعدادات.";

    private final String apiKey;
    private final String apiUrl;
    private final OkHttpClient client;

    public ClaudeService(String apiKey) {
        this(apiKey, API_URL);
    }

    /** Package-private constructor that lets the endpoint be overridden. */
    ClaudeService(String apiKey, String apiUrl) {
        this.apiKey = apiKey;
        this.apiUrl = apiUrl;
        // The five-minute read timeout lets a long generation finish before OkHttp stops waiting
        // for the response.
        this.client = HttpClients.withReadTimeout(Duration.ofMinutes(5));
    }

    public String generateArticle(String title, String targetLanguage, String model) throws IOException {
        // ArticlePrompt supplies separate system and user texts. Only the user text goes into the
        // messages array.
        ArticlePrompt prompt = ArticlePrompt.forArticle(title, targetLanguage);

        JsonObject message = new JsonObject();
        message.addProperty("role", "user");
        message.addProperty("content", prompt.user());

        JsonArray messages = new JsonArray();
        messages.add(message);

        JsonObject payload = new JsonObject();
        payload.addProperty("model", model);
        // The cap follows the article length read from the shared ConfigService on each call, so a
        // settings change applies to the next request.
        payload.addProperty("max_tokens",
                ArticlePrompt.maxOutputTokens(ConfigService.getInstance().getArticleLength()));
        payload.addProperty("system", prompt.system());
        payload.add("messages", messages);

        // Cleaning runs only on a complete reply, because send throws first when the reply was
        // truncated or empty.
        return HtmlCleaner.clean(send(payload, model));
    }

    /**
     * Note: no {@code system} block is sent here, so the full instruction goes in
     * <i>{@code prompt}</i>. The reply is trimmed.
     */
    public String complete(String prompt, String model, int maxTokens) throws IOException {
        JsonObject message = new JsonObject();
        message.addProperty("role", "user");
        message.addProperty("content", prompt);

        JsonArray messages = new JsonArray();
        messages.add(message);

        JsonObject payload = new JsonObject();
        payload.addProperty("model", model);
        payload.addProperty("max_tokens", maxTokens);
        payload.add("messages", messages);

        // Uses its own truncation message rather than the article one, so callers see a
        // reply-specific error.
        return send(payload, model, "توقف Claude قبل إكمال الرد (بلغ الحد الأقصى للرموز).").trim();
    }

    private String send(JsonObject payload, String model) throws IOException {
        return send(payload, model, ARTICLE_TRUNCATED);
    }

    private String send(JsonObject payload, String model, String truncatedMessage) throws IOException {
        Request request = new Request.Builder()
                .url(apiUrl)
                .header("x-api-key", apiKey)
                .header("anthropic-version", API_VERSION)
                .post(RequestBody.create(payload.toString(), JSON))
                .build();

        try (Response response = client.newCall(request).execute()) {
            // The body is read inside the try-with-resources block, before the response closes,
            // because an OkHttp body can be read only while open. A missing body becomes an empty
            // string.
            String responseBody = response.body() != null ? response.body().string() : "";
            // For a non-2xx status the error names the model and status code. For example, a 404
            // whose body has error.message reports 404 together with that message.
            if (!response.isSuccessful()) {
                throw new IOException("خطأ من Claude (" + model + "): " + response.code()
                        + " - " + errorMessage(responseBody));
            }
            return extractText(responseBody, truncatedMessage);
        }
    }

    /**
     * Extracts the concatenated text blocks from a Messages API response body.
     *
     * @throws IOException if the response was truncated ({@code stop_reason ==
     *                     "max_tokens"}) or contains no text content
     */
    static String extractText(String responseBody) throws IOException {
        return extractText(responseBody, ARTICLE_TRUNCATED);
    }

    private static String extractText(String responseBody, String truncatedMessage) throws IOException {
        JsonObject json;
        try {
            // Any parse failure, including valid JSON that is not an object, is rethrown as an
            // IOException with the raw body attached.
            json = JsonParser.parseString(responseBody).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("رد Claude غير مفهوم: " + responseBody, e);
        }
        // Truncation is checked before the content is read, so a partial reply is discarded rather
        // than returned.
        if (json.has("stop_reason") && "max_tokens".equals(json.get("stop_reason").getAsString())) {
            throw new IOException(truncatedMessage);
        }

        // A missing or non-array content field is treated as empty, which leads to the no-text
        // error below.
        JsonArray content = json.has("content") && json.get("content").isJsonArray()
                ? json.getAsJsonArray("content") : new JsonArray();

        StringBuilder text = new StringBuilder();
        for (JsonElement el : content) {
            JsonObject obj = el.getAsJsonObject();
            // Only blocks of type text are kept, and other block types are skipped. Example:
            // blocks text "Hi", a non-text block, then text " there" give "Hi there".
            if (obj.has("type") && "text".equals(obj.get("type").getAsString()) && obj.has("text")) {
                text.append(obj.get("text").getAsString());
            }
        }
        // A reply with no text blocks, or only empty ones, is an error rather than an empty
        // result.
        if (text.isEmpty()) {
            throw new IOException("رد Claude لا يحتوي على نص: " + responseBody);
        }
        return text.toString();
    }

    /** Best-effort extraction of the human message from an Anthropic error body. */
    private static String errorMessage(String responseBody) {
        try {
            JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
            if (json.has("error") && json.getAsJsonObject("error").has("message")) {
                return json.getAsJsonObject("error").get("message").getAsString();
            }
        } catch (RuntimeException ignored) {
            // not an error body we understand; fall through to the raw body
        }
        // When no error.message is found, the raw body is returned, with "<empty>" standing in for
        // a blank body.
        return responseBody.isBlank() ? "<empty>" : responseBody;
    }
}
