package com.privaro.publisher.provider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.privaro.publisher.http.HttpClients;
import com.privaro.publisher.model.EffectiveSettings;
import com.privaro.publisher.service.ConfigService;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a Facebook Page a link post through the Graph API.
 *
 * <p>The configured token is first exchanged for the Page's own token with {@code GET
 * /{page-id}?fields=access_token}; that token is then used to post to the Page's feed.
 */
@Log4j2
public class FacebookPageSharer implements SocialSharer {

    /** Stable id under which this sharer is registered. */
    public static final String ID = "facebook";

    /** Graph API version used for every request. */
    static final String GRAPH_VERSION = "v24.0";

    /**
     * Default base URL; the constructor strips trailing slashes so paths join with a single slash.
     */
    private static final String DEFAULT_GRAPH_URL = "https://graph.facebook.com";

    private final ConfigService configService = ConfigService.getInstance();
    private final String graphUrl;
    private final OkHttpClient client = HttpClients.standard();

    // Keyed by page and by a fingerprint of the user token, so changing the token in settings
    // takes effect on the next send without a restart, and a user token is never pinned in memory
    // as a map key.
    private final Map<String, String> pageTokens = new ConcurrentHashMap<>();

    public FacebookPageSharer() {
        this(DEFAULT_GRAPH_URL);
    }

    /** Points the client at another Graph API base URL. */
    FacebookPageSharer(String graphUrl) {
        this.graphUrl = graphUrl.replaceAll("/+$", "");
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String displayName() {
        return "Facebook";
    }

    @Override
    public boolean isConfigured() {
        String token = configService.getFacebookPageToken();
        return token != null && !token.isBlank();
    }

    @Override
    public String destination(EffectiveSettings settings) {
        // Null when no page id is set or the setting reduces to nothing.
        return normalizePageId(settings.facebookPageId());
    }

    @Override
    public String share(SharedPost post, String destination) throws IOException {
        String userToken = configService.getFacebookPageToken();
        if (userToken == null || userToken.isBlank()) {
            throw new IllegalStateException(
                    "Facebook page token is missing. Add it in the settings.");
        }
        // Trimmed so pasted whitespace neither reaches the API nor changes the cache key.
        userToken = userToken.trim();
        String pageId = normalizePageId(destination);

        // For example, page "12345" with a token whose hashCode is 987 gives the key "12345|987".
        String cacheKey = pageId + "|" + userToken.hashCode();
        String pageToken = pageTokens.get(cacheKey);
        if (pageToken == null) {
            // When the exchange fails, the configured token itself is used to post.
            pageToken = lookupPageToken(pageId, userToken);
            // The fallback token is cached too, so a failed exchange keeps using the configured
            // token until a 400, 401 or 403 evicts it.
            pageTokens.put(cacheKey, pageToken);
        }

        Request request =
                new Request.Builder()
                        .url(graphUrl + "/" + GRAPH_VERSION + "/" + pageId + "/feed")
                        .post(
                                new FormBody.Builder()
                                        .add("message", message(post))
                                        .add("link", post.url())
                                        .add("access_token", pageToken)
                                        .build())
                        .build();
        try (Response response = client.newCall(request).execute()) {
            // A missing body becomes "", which parse turns into null, so the call counts as a
            // failure.
            String body = response.body() != null ? response.body().string() : "";
            JsonObject json = parse(body);
            // A 2xx answer without an "id" is also treated as a failure.
            if (!response.isSuccessful() || json == null || !json.has("id")) {
                // These statuses may mean the credential changed, so the page token is looked up
                // again on the next send.
                if (response.code() == 400
                        || response.code() == 401
                        || response.code() == 403) {
                    pageTokens.remove(cacheKey);
                }
                throw new IOException("Facebook: " + errorMessage(json, response.code()));
            }
            // The returned id is appended unchanged to the Facebook base URL.
            return postLink(json.get("id").getAsString());
        }
    }

    /** Reads the Page's own token, falling back to the given token when that is not possible. */
    private String lookupPageToken(String pageId, String userToken) {
        // This is a GET, so the token travels as a query parameter.
        HttpUrl url =
                HttpUrl.get(graphUrl + "/" + GRAPH_VERSION + "/" + pageId)
                        .newBuilder()
                        .addQueryParameter("fields", "access_token")
                        .addQueryParameter("access_token", userToken)
                        .build();
        try (Response response = client.newCall(new Request.Builder().url(url).get().build())
                .execute()) {
            String body = response.body() != null ? response.body().string() : "";
            JsonObject json = parse(body);
            // A non-2xx status or a body without "access_token" also falls back to the configured
            // token.
            if (response.isSuccessful()
                    && json != null
                    && json.has("access_token")) {
                return json.get("access_token").getAsString();
            }
        } catch (IOException e) {
            // Only the exception type is logged.
            log.debug("Facebook page token lookup failed: {}", e.getClass().getSimpleName());
        }
        // Reached on an HTTP error, a missing field or an IOException.
        return userToken;
    }

    /**
     * The post's text: title and description separated by a blank line, or whichever of them is
     * present.
     */
    static String message(SharedPost post) {
        // For example, title " Hi " with description "Body" gives "Hi\n\nBody", and with a blank
        // description just "Hi".
        String title = post.title() == null ? "" : post.title().strip();
        String description = post.description() == null ? "" : post.description().strip();
        if (description.isEmpty()) return title;
        return title.isEmpty() ? description : title + "\n\n" + description;
    }

    /**
     * Accepts a page id or a {@code facebook.com} / {@code fb.com} page URL and returns just the
     * id, or {@code null} when nothing is left.
     */
    static String normalizePageId(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String id =
                raw.strip()
                        .replaceFirst("^(?i)(https?://)?(www\\.|m\\.)?(facebook|fb)\\.com/", "")
                        .replaceAll("[/?#].*$", "");
        return id.isEmpty() ? null : id;
    }

    /** Link to the post, built from the id the Graph API returned. */
    static String postLink(String id) {
        return "https://www.facebook.com/" + id;
    }

    /** Facebook's own error message when the body has one, otherwise the HTTP status. */
    private static String errorMessage(JsonObject json, int status) {
        // An "error" that is not an object, or has no "message", falls back to the HTTP status.
        if (json != null && json.has("error") && json.get("error").isJsonObject()) {
            JsonObject error = json.getAsJsonObject("error");
            if (error.has("message")) return error.get("message").getAsString();
        }
        return "HTTP " + status;
    }

    /**
     * Returns null for anything that is not a JSON object, malformed text included, so callers
     * only test for null.
     */
    private static JsonObject parse(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }
}
