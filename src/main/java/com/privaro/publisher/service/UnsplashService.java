package com.privaro.publisher.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privaro.publisher.http.HttpClients;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Finds a cover photo URL (urls.regular) on Unsplash, falling back to one fixed photo when the key
 * is rejected or a search finds nothing.
 */
@Log4j2
public class UnsplashService {
    private static final String API_URL = "https://api.unsplash.com/search/photos";

    private final String accessKey;
    private final OkHttpClient client;

    /**
     * @param accessKey the Unsplash access key; a pasted "Client-ID" prefix or
     *                  surrounding quotes are stripped
     */
    public UnsplashService(String accessKey) {
        // Normalized once here; a null key becomes empty.
        this.accessKey = normalizeAccessKey(accessKey);
        this.client = HttpClients.standard();
    }

    public String searchImage(String query) throws IOException {
        return searchImage(query, Set.of());
    }

    /**
     * Searches Unsplash and prefers a photo this blog has not run before.
     *
     * @param avoid photo paths already published on this blog, see
     *              {@link UsedImages#key(String)}. Best‑effort: if every result
     *              is taken, the top result is still returned rather than failing.
     */
    public String searchImage(String query, Set<String> avoid) throws IOException {
        String encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8);
        // Thirty results give pickUnused that many candidates before it has to reuse one.
        String url = API_URL + "?query=" + encodedQuery + "&per_page=" + RESULTS_PER_SEARCH + "&orientation=landscape";

        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Client-ID " + accessKey)
                .get()
                .build();

        try (Response response = client.newCall(request).execute()) {
            // The body is read before the status check so an error message can quote it.
            String responseBody = response.body() != null ? response.body().string() : "";

            if (!response.isSuccessful()) {
                // A rejected key yields the fallback photo rather than an error, so publishing can
                // continue; other failed statuses throw.
                if (response.code() == 401 || response.code() == 403) {
                    // Return a default image if the key is not working
                    return getDefaultImage();
                }
                throw new IOException("خطأ من Unsplash: " + response.code() + " - " + extractUnsplashError(responseBody));
            }

            JsonObject jsonObject = JsonParser.parseString(responseBody).getAsJsonObject();
            JsonArray results = jsonObject.getAsJsonArray("results");

            // A missing or empty results array is not an error.
            if (results == null || results.size() == 0) {
                return getDefaultImage();
            }

            return pickUnused(results, avoid);
        }
    }

    /**
     * Returns the first result this blog has not used before.
     *
     * <p>Falls back to the top result when they are all taken: a repeated photo
     * is a better outcome than none. Exhausting thirty options for one topic on
     * one blog is unlikely; logging it means we would notice if that stops being
     * true.
     *
     * @param results    Unsplash's {@code results} array, best match first.
     * @param avoid      {@link UsedImages#key(String)} paths to skip.
     * @return a {@code urls.regular} image URL.
     */
    static String pickUnused(JsonArray results, Set<String> avoid) {
        String first = null;
        for (var result : results) {
            // Each result is expected to carry urls.regular; a result without it throws.
            String image = result.getAsJsonObject()
                    .getAsJsonObject("urls")
                    .get("regular")
                    .getAsString();
            // Kept as the answer when every result is already used.
            if (first == null) {
                first = image;
            }
            // Compared by path only, so the same photo with different query parameters still
            // counts as used.
            if (!avoid.contains(UsedImages.key(image))) {
                return image;
            }
        }
        log.info("All {} Unsplash results were already used on this blog; reusing the top one.", results.size());
        // Null only for an empty array, which searchImage rules out before calling.
        return first;
    }

    public String getRandomImage(String topic) throws IOException {
        String url = "https://api.unsplash.com/photos/random?query=" + URLEncoder.encode(topic, StandardCharsets.UTF_8) + "&orientation=landscape";

        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Client-ID " + accessKey)
                .get()
                .build();

        try (Response response = client.newCall(request).execute()) {
            String responseBody = response.body() != null ? response.body().string() : "";

            // Every non-success status yields the fallback photo here; this method does not throw
            // on a bad status.
            if (!response.isSuccessful()) {
                return getDefaultImage();
            }

            JsonObject jsonObject = JsonParser.parseString(responseBody).getAsJsonObject();
            JsonObject urls = jsonObject.getAsJsonObject("urls");
            // The random endpoint returns a single photo object, not a results array.
            return urls.get("regular").getAsString();
        }
    }

    private static String normalizeAccessKey(String raw) {
        if (raw == null) return "";
        String key = raw.trim();

        // Users sometimes copy the whole header value: "Client-ID xxxxx"
        if (key.regionMatches(true, 0, "Client-ID", 0, "Client-ID".length())) {
            key = key.substring("Client-ID".length()).trim();
        }

        // Or they paste with quotes or whitespace: "xxxxx"
        if ((key.startsWith("\"") && key.endsWith("\"")) || (key.startsWith("'") && key.endsWith("'"))) {
            key = key.substring(1, key.length() - 1).trim();
        }

        return key;
    }

    private static String extractUnsplashError(String responseBody) {
        if (responseBody == null || responseBody.isBlank()) return "لا توجد رسالة خطأ في الاستجابة (تحقق من مفتاح Unsplash).";
        try {
            JsonObject obj = JsonParser.parseString(responseBody).getAsJsonObject();
            // "errors" is kept as JSON text; "error" is read as a plain string.
            if (obj.has("errors")) return obj.get("errors").toString();
            if (obj.has("error")) return obj.get("error").getAsString();
        } catch (Exception ignored) {
        }
        // A body that is not a JSON object is returned as is.
        return responseBody;
    }

    private String getDefaultImage() {
        // Fallback photo when the key is rejected or the search finds nothing.
        return "https://images.unsplash.com/photo-1499750310107-5fef28a66643?w=1080";
    }

    /** Results requested per search. */
    private static final int RESULTS_PER_SEARCH = 30;
}
