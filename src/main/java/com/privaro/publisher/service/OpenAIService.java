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
 * Thin client over the OpenAI Chat Completions and Images APIs. Builds the request per
 * operation, sanitizes the result, and translates API errors and truncation into user-facing
 * exceptions.
 */
public class OpenAIService {
    private static final String API_URL = "https://api.openai.com/v1";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static final String ARTICLE_TRUNCATED =
            "توقف OpenAI قبل إكمال المقال (بلغ الحد الأقصى للطول). اختر طولًا أقصر في الإعدادات.";

    private final String apiKey;
    private final String apiUrl;
    private final OkHttpClient client;

    public OpenAIService(String apiKey) {
        this(apiKey, API_URL);
    }

    /** Package-private constructor that lets the base URL be overridden. */
    OpenAIService(String apiKey, String apiUrl) {
        this.apiKey = apiKey;
        this.apiUrl = apiUrl;
        // Long read timeout because a whole article or image comes back in a single response.
        this.client = HttpClients.withReadTimeout(Duration.ofMinutes(5));
    }

    public String generateArticle(String title, String targetLanguage, String model) throws IOException {
        ArticlePrompt prompt = ArticlePrompt.forArticle(title, targetLanguage);

        JsonArray messages = new JsonArray();
        messages.add(message("system", prompt.system()));
        messages.add(message("user", prompt.user()));

        JsonObject payload = new JsonObject();
        payload.addProperty("model", model);
        // The token cap follows the configured article length. A reply that hits it is rejected as
        // truncated rather than returned in part.
        payload.addProperty("max_completion_tokens",
                ArticlePrompt.maxOutputTokens(ConfigService.getInstance().getArticleLength()));
        payload.add("messages", messages);

        return HtmlCleaner.clean(chat(payload, model, ARTICLE_TRUNCATED));
    }

    /** Sends the prompt as a single user message, with no token cap, and trims the reply. */
    public String complete(String prompt, String model) throws IOException {
        JsonArray messages = new JsonArray();
        messages.add(message("user", prompt));

        JsonObject payload = new JsonObject();
        payload.addProperty("model", model);
        payload.add("messages", messages);

        return chat(payload, model, "توقف OpenAI قبل إكمال الرد (بلغ الحد الأقصى للرموز).").trim();
    }

    /**
     * Generates one image and returns it as a {@code data:} URI, since the image models answer
     * with base64 rather than a hosted URL.
     */
    public String generateImage(String prompt, String model, String quality) throws IOException {
        JsonObject payload = new JsonObject();
        payload.addProperty("model", model);
        payload.addProperty("prompt", prompt);
        payload.addProperty("quality", quality);
        payload.addProperty("n", 1);

        JsonObject json = parse(post("/images/generations", payload, model));
        JsonArray data = json.has("data") && json.get("data").isJsonArray()
                ? json.getAsJsonArray("data") : new JsonArray();
        if (data.isEmpty() || !data.get(0).getAsJsonObject().has("b64_json")) {
            throw new IOException("رد OpenAI لا يحتوي على صورة: " + json);
        }
        // output_format is png unless the request asked for another one.
        String format = json.has("output_format") ? json.get("output_format").getAsString() : "png";
        return "data:image/" + format + ";base64,"
                + data.get(0).getAsJsonObject().get("b64_json").getAsString();
    }

    private static JsonObject message(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        return message;
    }

    /**
     * Sends a chat completion and returns the first choice's text.
     *
     * @throws IOException if the reply was cut off ({@code finish_reason == "length"}) or has no
     *                     text
     */
    private String chat(JsonObject payload, String model, String truncatedMessage) throws IOException {
        String responseBody = post("/chat/completions", payload, model);
        JsonObject json = parse(responseBody);
        JsonArray choices = json.has("choices") && json.get("choices").isJsonArray()
                ? json.getAsJsonArray("choices") : new JsonArray();
        if (choices.isEmpty()) {
            throw new IOException("رد OpenAI لا يحتوي على نص: " + responseBody);
        }
        JsonObject choice = choices.get(0).getAsJsonObject();
        // Checked before reading content, so partial text from a truncated reply is never
        // returned.
        if (choice.has("finish_reason") && !choice.get("finish_reason").isJsonNull()
                && "length".equals(choice.get("finish_reason").getAsString())) {
            throw new IOException(truncatedMessage);
        }
        JsonElement content = choice.has("message")
                ? choice.getAsJsonObject("message").get("content") : null;
        if (content == null || content.isJsonNull() || content.getAsString().isEmpty()) {
            throw new IOException("رد OpenAI لا يحتوي على نص: " + responseBody);
        }
        return content.getAsString();
    }

    private String post(String path, JsonObject payload, String model) throws IOException {
        Request request = new Request.Builder()
                .url(apiUrl + path)
                .header("Authorization", "Bearer " + apiKey)
                .post(RequestBody.create(payload.toString(), JSON))
                .build();

        try (Response response = client.newCall(request).execute()) {
            // The body is read before the status check so an error reply's message can go into the
            // exception.
            String responseBody = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new IOException("خطأ من OpenAI (" + model + "): " + response.code()
                        + " - " + errorMessage(responseBody));
            }
            return responseBody;
        }
    }

    private static JsonObject parse(String responseBody) throws IOException {
        try {
            // Gson signals malformed or non-object bodies with unchecked exceptions. They are
            // rewrapped so callers handle a single IOException type.
            return JsonParser.parseString(responseBody).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("رد OpenAI غير مفهوم: " + responseBody, e);
        }
    }

    /** Best-effort extraction of the human message from an OpenAI error body. */
    private static String errorMessage(String responseBody) {
        try {
            JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
            if (json.has("error") && json.get("error").isJsonObject()
                    && json.getAsJsonObject("error").has("message")) {
                return json.getAsJsonObject("error").get("message").getAsString();
            }
        } catch (RuntimeException ignored) {
            // not an error body we understand; fall through to the raw body
        }
        return responseBody.isBlank() ? "<empty>" : responseBody;
    }
}
