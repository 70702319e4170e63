/*
 * Gets article text and plain completions from the Gemini REST API. generateArticle builds one
 * JSON body and tries each API version in turn, v1beta then v1. For each version it uses the given
 * model or picks one from ListModels, then posts to generateContent. It returns the first success
 * and rethrows the last error once every version fails. Each reply is decoded into the DTOs below,
 * and the first candidate's first part is passed through HtmlCleaner.clean. The key goes in the
 * URL query, and one Gson and one OkHttpClient serve every call on this instance.
 */
package com.privaro.publisher.service;

import com.google.gson.Gson;
import com.privaro.publisher.http.HttpClients;
import com.privaro.publisher.util.HtmlCleaner;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GeminiService {

    private final String apiKey;
    private final OkHttpClient client;
    private final Gson gson;

    private static final String BASE_URL = "https://generativelanguage.googleapis.com";

    // API versions tried in order; the next one is used when a call fails.
    private static final List<String> API_VERSIONS_TO_TRY = List.of("v1beta", "v1");

    // Model discovery hints: exclude image/tts/etc. Keep only text/chat-capable candidates primarily.
    private static final List<String> NON_TEXT_OR_UNSTABLE_HINTS = List.of(
            "image", "imagen", "tts", "audio", "veo", "vision", "embedding", "aqa",
            "live", "preview", "exp", "thinking", "learnlm", "gemma"
    );

    public GeminiService(String apiKey) {
        this.apiKey = apiKey;
        this.gson = new Gson();
        // Built once per service and reused by both listModels and callGenerateContent.
        this.client = HttpClients.longRunning();
    }

    public String generateArticle(String title) throws IOException {
        return generateArticle(title, "arabic");
    }

    public String generateArticle(String title, String targetLanguage) throws IOException {
        // When this returns null, the three-argument overload discovers a model separately on each
        // API version.
        String selected = ConfigService.getInstance().getGeminiModel();
        return generateArticle(title, targetLanguage, selected);
    }

    /**
     * @param selectedModelNameOrNull
     *   - null => auto-discover best generateContent model from ListModels and use it
     *   - non-null => fixed model
     */
    public String generateArticle(String title, String targetLanguage, String selectedModelNameOrNull) throws IOException {
        // Built and serialised once, outside the loop; only the URL differs between version
        // attempts.
        GeminiRequest requestObj = buildRequest(title, targetLanguage);
        String jsonBody = gson.toJson(requestObj);

        IOException last = null;
        // Any IOException moves on to the next version, including a failed discovery, an HTTP
        // error or an unexpected reply shape. Only the latest error is kept: if v1beta fails with
        // 404 and v1 with 503, the thrown message carries the 503 body, and that error is attached
        // as the cause.
        for (String apiVersion : API_VERSIONS_TO_TRY) {
            try {
                String resolved = (selectedModelNameOrNull != null)
                        ? selectedModelNameOrNull
                        : resolveModelForGenerateContent(apiVersion);

                return callGenerateContent(apiVersion, resolved, jsonBody);
            } catch (IOException e) {
                last = e;
            }
        }
        throw new IOException("Gemini failed on all API versions. Last error: " + (last != null ? last.getMessage() : "<unknown>"), last);
    }

    /** Returns the model name without the "models/" prefix, e.g. "gemini-2.5-flash". */
    private String resolveModelForGenerateContent(String apiVersion) throws IOException {
        ListModelsResponse models = listModels(apiVersion);
        // Gson yields null for an empty body, so this guard also covers a blank ListModels reply.
        if (models == null || models.models == null || models.models.isEmpty()) {
            throw new IOException("No models returned from ListModels for " + apiVersion + ". Check API key / project access.");
        }

        Model best = null;

        // The scan stops at the first model whose name contains both "gemini" and "flash".
        // Otherwise the first eligible model in list order is kept, because both fallback branches
        // fire only while best is null. For [text-bison, gemini-pro], text-bison is returned.
        for (Model m : models.models) {
            if (m == null || m.name == null) continue;
            if (!supportsGenerateContent(m)) continue;

            // Locale.ROOT keeps the substring tests independent of the default locale's case
            // rules.
            String nameLower = m.name.toLowerCase(Locale.ROOT);
            // Hints match as plain substrings anywhere in the name, so
            // "models/gemini-2.0-flash-exp" is dropped because it contains "exp".
            if (!isStableTextModel(nameLower)) continue;

            boolean isGemini = nameLower.contains("gemini");
            boolean isFlash = nameLower.contains("flash");

            if (isGemini && isFlash) {
                best = m;
                break; // best
            }
            if (best == null && isGemini) {
                best = m; // good fallback
            }
            if (best == null) {
                best = m; // last resort
            }
        }

        if (best == null) {
            throw new IOException("No available model supports generateContent on " + apiVersion + ". Your key/project likely doesn't have access.");
        }

        // ListModels returns names like "models/xxx"; the request URL adds that prefix itself.
        return (best.name.startsWith("models/")) ? best.name.substring("models/".length()) : best.name;
    }

    /**
     * Package-private and static, so the name filter can be exercised without a service; it
     * expects an already lowercased name.
     */
    static boolean isStableTextModel(String nameLower) {
        for (String hint : NON_TEXT_OR_UNSTABLE_HINTS) {
            if (nameLower.contains(hint)) return false;
        }
        return true;
    }

    private boolean supportsGenerateContent(Model m) {
        // A model that lists no generation methods counts as unable to generate content.
        if (m.supportedGenerationMethods == null) return false;
        for (String method : m.supportedGenerationMethods) {
            if ("generateContent".equals(method)) return true;
        }
        return false;
    }

    // ---- Helpers ----
    private GeminiRequest buildRequest(String title, String targetLanguage) {
        GeminiRequest requestObj = new GeminiRequest();

        GeminiRequest.Part part = new GeminiRequest.Part();
        // The whole prompt travels as a single user part built by ArticlePrompt.
        part.text = ArticlePrompt.forArticle(title, targetLanguage).combined();

        GeminiRequest.Content content = new GeminiRequest.Content();
        content.parts = Collections.singletonList(part);

        requestObj.contents = Collections.singletonList(content);

        GeminiRequest.GenerationConfig config = new GeminiRequest.GenerationConfig();
        config.temperature = 0.7;
        // The output cap follows the configured article length rather than a fixed number.
        config.maxOutputTokens = ArticlePrompt.maxOutputTokens(
                ConfigService.getInstance().getArticleLength());
        requestObj.generationConfig = config;

        return requestObj;
    }

    /**
     * Plain prompt → plain text completion.
     */
    public String complete(String prompt, String selectedModelNameOrNull) throws IOException {
        GeminiRequest requestObj = new GeminiRequest();

        GeminiRequest.Part part = new GeminiRequest.Part();
        part.text = prompt;

        GeminiRequest.Content content = new GeminiRequest.Content();
        content.parts = Collections.singletonList(part);

        requestObj.contents = Collections.singletonList(content);

        GeminiRequest.GenerationConfig config = new GeminiRequest.GenerationConfig();
        config.temperature = 0.4;
        // Fixed values that differ from article generation: a lower temperature and a 4000-token
        // cap.
        config.maxOutputTokens = 4000;
        requestObj.generationConfig = config;

        String jsonBody = gson.toJson(requestObj);
        // Only the first version, v1beta, is used; unlike generateArticle there is no fallback to
        // v1, so any failure here reaches the caller.
        String apiVersion = API_VERSIONS_TO_TRY.getFirst();
        String resolved = (selectedModelNameOrNull != null)
                ? selectedModelNameOrNull
                : resolveModelForGenerateContent(apiVersion);

        // Trimmed after HtmlCleaner has already cleaned the text inside callGenerateContent.
        return callGenerateContent(apiVersion, resolved, jsonBody).trim();
    }

    // ---- REST ----
    private ListModelsResponse listModels(String apiVersion) throws IOException {
        String url = BASE_URL + "/" + apiVersion + "/models?key=" + apiKey;

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        try (Response response = client.newCall(request).execute()) {
            // The body is read before the status check so that error messages can include it; a
            // missing body becomes an empty string.
            String body = (response.body() != null) ? response.body().string() : "";

            if (!response.isSuccessful()) {
                throw new IOException("ListModels failed. HTTP " + response.code() + " (apiVersion=" + apiVersion + ") - Body: " + (body.isBlank() ? "<empty>" : body));
            }

            // Unknown JSON fields are ignored; only name and supportedGenerationMethods are
            // filled.
            return gson.fromJson(body, ListModelsResponse.class);
        }
    }

    private String callGenerateContent(String apiVersion, String model, String jsonBody) throws IOException {
        // The model name is inserted directly after "models/", so a caller-supplied name must not
        // carry that prefix itself.
        String url = BASE_URL + "/" + apiVersion + "/models/" + model + ":generateContent?key=" + apiKey;

        // The String overload encodes the body as UTF-8, matching the declared charset.
        RequestBody body = RequestBody.create(jsonBody, MediaType.get("application/json; charset=utf-8"));

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        try (Response response = client.newCall(request).execute()) {
            String responseBody = (response.body() != null) ? response.body().string() : "";

            if (!response.isSuccessful()) {
                throw new IOException(
                        "Gemini API request failed. HTTP " + response.code()
                                + " (apiVersion=" + apiVersion + ", model=" + model + ") - Body: "
                                + (responseBody.isBlank() ? "<empty>" : responseBody)
                );
            }

            GeminiResponse geminiResponse = gson.fromJson(responseBody, GeminiResponse.class);

            // Each level is checked in turn, so a reply with no text is raised as an IOException
            // instead of a NullPointerException. In generateArticle, that IOException makes the
            // loop try the next API version.
            if (geminiResponse == null
                    || geminiResponse.candidates == null
                    || geminiResponse.candidates.isEmpty()
                    || geminiResponse.candidates.getFirst() == null
                    || geminiResponse.candidates.getFirst().content == null
                    || geminiResponse.candidates.getFirst().content.parts == null
                    || geminiResponse.candidates.getFirst().content.parts.isEmpty()
                    || geminiResponse.candidates.getFirst().content.parts.getFirst() == null
                    || geminiResponse.candidates.getFirst().content.parts.getFirst().text == null) {
                throw new IOException("Gemini API returned an unexpected response shape: " + responseBody);
            }

            // Only the first candidate's first part is used; any further parts or candidates are
            // discarded.
            String rawText = geminiResponse.candidates.getFirst().content.parts.getFirst().text;
            return HtmlCleaner.clean(rawText);
        }
    }

    // ---- DTOs ----
    class GeminiRequest {
        /**
         * Field names match the JSON keys Gson writes, so renaming either field changes the
         * request the API receives.
         */
        List<Content> contents;
        GenerationConfig generationConfig;

        static class Content {
            List<Part> parts;
        }

        static class Part {
            String text;
        }

        static class GenerationConfig {
            /**
             * Primitive fields are always serialised, so an unset value would be sent as 0 rather
             * than left out.
             */
            double temperature;
            int maxOutputTokens;
        }
    }

    class GeminiResponse {
        /**
         * Only the path to the text is modelled; every other field in the reply is ignored during
         * decoding.
         */
        List<Candidate> candidates;

        static class Candidate {
            Content content;
        }

        static class Content {
            List<Part> parts;
        }

        static class Part {
            String text;
        }
    }

    // ---- ListModels DTOs ----
    static class ListModelsResponse {
        /**
         * Null when the reply has no "models" key; resolveModelForGenerateContent treats that as
         * no models.
         */
        List<Model> models;
    }

    static class Model {
        /**
         * Kept with its "models/" prefix here; resolveModelForGenerateContent strips it before
         * use.
         */
        String name;                     // "models/..."
        List<String> supportedGenerationMethods; // generateContent
    }
}
