package com.privaro.publisher.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privaro.publisher.http.HttpClients;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Thin client over the WordPress REST API ({@code {site}/wp-json/wp/v2/…}). Every call is signed
 * with HTTP Basic auth from the username and an application password, and API errors are turned
 * into IOExceptions that carry WordPress's own message.
 */
public class WordPressService {
    private static final String API_PATH = "/wp-json/wp/v2/";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /** The REST API's largest page size. */
    private static final int PAGE_SIZE = 100;

    private final OkHttpClient client;

    public WordPressService() {
        // Long read timeout because a media upload waits for WordPress to build the image sizes.
        this.client = HttpClients.longRunning();
    }

    /** Options for {@link #createPost}; nulls and empty lists are left out of the request. */
    public record PostOptions(Integer categoryId, Integer featuredMediaId, boolean draft,
                              String description, List<Integer> tagIds) {
    }

    /**
     * Trims the URL, adds {@code https://} when it has no scheme and drops trailing slashes. Null or
     * blank gives an empty string.
     */
    public static String normalizeUrl(String url) {
        if (url == null || url.isBlank()) {
            return "";
        }
        String normalized = url.trim();
        if (!normalized.contains("://")) {
            normalized = "https://" + normalized;
        }
        return normalized.replaceAll("/+$", "");
    }

    /**
     * True for https, and for http only on a loopback host: WordPress offers application passwords
     * over plain http only on local sites, and anywhere else the password would travel in clear.
     */
    public static boolean isSecureUrl(String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null) {
            return false;
        }
        if (parsed.isHttps()) {
            return true;
        }
        String host = parsed.host();
        return host.equals("localhost") || host.equals("::1") || host.matches("127(\\.\\d{1,3}){3}");
    }

    /** Checks the URL and credentials by reading the signed-in user; a refusal throws. */
    public void testConnection(String siteUrl, String username, String appPassword) throws IOException {
        call(siteUrl, username, appPassword, endpoint(siteUrl, "users/me").build(), null);
    }

    /** Every category's name and post count, over all result pages. */
    public Map<String, Integer> listCategories(String siteUrl, String username, String appPassword)
            throws IOException {
        Map<String, Integer> categories = new LinkedHashMap<>();
        int totalPages = 1;
        for (int page = 1; page <= totalPages; page++) {
            HttpUrl url = endpoint(siteUrl, "categories")
                    .addQueryParameter("per_page", String.valueOf(PAGE_SIZE))
                    .addQueryParameter("page", String.valueOf(page))
                    .build();
            Request request = authorized(new Request.Builder().url(url), username, appPassword).get().build();
            try (Response response = client.newCall(request).execute()) {
                String responseBody = checked(response);
                for (JsonElement el : parseArray(responseBody)) {
                    JsonObject category = el.getAsJsonObject();
                    categories.put(category.get("name").getAsString(), category.get("count").getAsInt());
                }
                // The header is missing on some proxies; the first page then counts as the only one.
                String pages = response.header("X-WP-TotalPages");
                if (pages != null && pages.trim().matches("\\d+")) {
                    totalPages = Integer.parseInt(pages.trim());
                }
            }
        }
        return categories;
    }

    /**
     * Creates a post and returns its link. The slug is sent only when one is given.
     */
    public String createPost(String siteUrl, String username, String appPassword, String title,
                             String content, String slug, PostOptions options) throws IOException {
        JsonObject payload = new JsonObject();
        payload.addProperty("title", title);
        payload.addProperty("content", content);
        payload.addProperty("status", options.draft() ? "draft" : "publish");
        if (slug != null && !slug.isBlank()) {
            payload.addProperty("slug", slug.trim());
        }
        if (options.categoryId() != null) {
            payload.add("categories", ids(List.of(options.categoryId())));
        }
        if (options.tagIds() != null && !options.tagIds().isEmpty()) {
            payload.add("tags", ids(options.tagIds()));
        }
        if (options.featuredMediaId() != null) {
            payload.addProperty("featured_media", options.featuredMediaId());
        }
        // The SEO description becomes the excerpt, which themes and SEO plugins use as the summary.
        if (options.description() != null && !options.description().isBlank()) {
            payload.addProperty("excerpt", options.description());
        }
        JsonObject post = call(siteUrl, username, appPassword, endpoint(siteUrl, "posts").build(), payload);
        return post.get("link").getAsString();
    }

    /**
     * Uploads an image to the media library and returns its id. {@code imageRef} is an http(s) URL,
     * fetched first, or a base64 {@code data:} URI.
     */
    public int uploadMedia(String siteUrl, String username, String appPassword, String imageRef,
                           String title) throws IOException {
        byte[] bytes;
        String mimeType;
        if (imageRef.startsWith("data:")) {
            int comma = imageRef.indexOf(',');
            String header = comma > 0 ? imageRef.substring(5, comma) : "";
            if (!header.endsWith(";base64")) {
                throw new IOException("صيغة الصورة المضمّنة غير مدعومة");
            }
            mimeType = header.substring(0, header.length() - ";base64".length());
            try {
                bytes = Base64.getMimeDecoder().decode(imageRef.substring(comma + 1));
            } catch (IllegalArgumentException e) {
                throw new IOException("بيانات الصورة المضمّنة تالفة", e);
            }
        } else {
            // The image host gets no WordPress credentials.
            Request download = new Request.Builder().url(imageRef).get().build();
            try (Response response = client.newCall(download).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException("تعذر تنزيل الصورة: " + response.code());
                }
                MediaType type = response.body().contentType();
                mimeType = type != null ? type.type() + "/" + type.subtype() : "image/jpeg";
                bytes = response.body().bytes();
            }
        }
        if (!mimeType.startsWith("image/")) {
            throw new IOException("الملف ليس صورة: " + mimeType);
        }
        // WordPress checks the file name's extension against the content, so it must match.
        String extension = mimeType.substring("image/".length()).replace("jpeg", "jpg");

        HttpUrl url = endpoint(siteUrl, "media").addQueryParameter("title", title).build();
        Request request = authorized(new Request.Builder().url(url), username, appPassword)
                .header("Content-Disposition", "attachment; filename=\"image." + extension + "\"")
                .post(RequestBody.create(bytes, MediaType.get(mimeType)))
                .build();
        try (Response response = client.newCall(request).execute()) {
            return parseObject(checked(response)).get("id").getAsInt();
        }
    }

    public void setMediaAltText(String siteUrl, String username, String appPassword, int mediaId,
                                String alt) throws IOException {
        JsonObject payload = new JsonObject();
        payload.addProperty("alt_text", alt);
        call(siteUrl, username, appPassword, endpoint(siteUrl, "media/" + mediaId).build(), payload);
    }

    public int findOrCreateCategoryId(String siteUrl, String username, String appPassword, String name)
            throws IOException {
        return findOrCreateTermId(siteUrl, username, appPassword, "categories", name);
    }

    public int findOrCreateTagId(String siteUrl, String username, String appPassword, String name)
            throws IOException {
        return findOrCreateTermId(siteUrl, username, appPassword, "tags", name);
    }

    /**
     * Returns the id of the term whose name matches case-insensitively, creating the term when the
     * site has none. The search runs first because WordPress itself tells apart categories whose
     * names differ only in case.
     */
    private int findOrCreateTermId(String siteUrl, String username, String appPassword,
                                   String taxonomy, String name) throws IOException {
        String wanted = name.trim();
        HttpUrl searchUrl = endpoint(siteUrl, taxonomy)
                .addQueryParameter("search", wanted)
                .addQueryParameter("per_page", String.valueOf(PAGE_SIZE))
                .build();
        Request search = authorized(new Request.Builder().url(searchUrl), username, appPassword).get().build();
        try (Response response = client.newCall(search).execute()) {
            for (JsonElement el : parseArray(checked(response))) {
                JsonObject term = el.getAsJsonObject();
                if (term.get("name").getAsString().trim().equalsIgnoreCase(wanted)) {
                    return term.get("id").getAsInt();
                }
            }
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("name", wanted);
        Request create = authorized(new Request.Builder().url(endpoint(siteUrl, taxonomy).build()),
                username, appPassword)
                .post(RequestBody.create(payload.toString(), JSON))
                .build();
        try (Response response = client.newCall(create).execute()) {
            String responseBody = response.body() != null ? response.body().string() : "";
            // The search can miss a term stored with HTML entities (&amp;); WordPress then refuses
            // the duplicate with term_exists and names the existing term's id.
            if (response.code() == 400) {
                JsonObject error = parseObjectOrNull(responseBody);
                if (error != null && error.has("code") && "term_exists".equals(error.get("code").getAsString())
                        && error.has("data") && error.getAsJsonObject("data").has("term_id")) {
                    return error.getAsJsonObject("data").get("term_id").getAsInt();
                }
            }
            if (!response.isSuccessful()) {
                throw apiError(response.code(), responseBody);
            }
            return parseObject(responseBody).get("id").getAsInt();
        }
    }

    /** GET when {@code payload} is null, otherwise a JSON POST; returns the reply's object. */
    private JsonObject call(String siteUrl, String username, String appPassword, HttpUrl url,
                            JsonObject payload) throws IOException {
        Request.Builder builder = authorized(new Request.Builder().url(url), username, appPassword);
        Request request = payload == null ? builder.get().build()
                : builder.post(RequestBody.create(payload.toString(), JSON)).build();
        try (Response response = client.newCall(request).execute()) {
            return parseObject(checked(response));
        }
    }

    private static HttpUrl.Builder endpoint(String siteUrl, String path) throws IOException {
        HttpUrl url = HttpUrl.parse(normalizeUrl(siteUrl) + API_PATH + path);
        if (url == null) {
            throw new IOException("رابط موقع WordPress غير صالح: " + siteUrl);
        }
        return url.newBuilder();
    }

    private static Request.Builder authorized(Request.Builder builder, String username, String appPassword) {
        // UTF-8 so that a non-Latin username still signs in.
        return builder.header("Authorization",
                Credentials.basic(username, appPassword, StandardCharsets.UTF_8));
    }

    /** Returns the body of a successful reply; otherwise throws with WordPress's message. */
    private static String checked(Response response) throws IOException {
        // The body is read before the status check so an error reply's message can go into the
        // exception.
        String responseBody = response.body() != null ? response.body().string() : "";
        if (!response.isSuccessful()) {
            throw apiError(response.code(), responseBody);
        }
        return responseBody;
    }

    private static IOException apiError(int code, String responseBody) {
        return new IOException("خطأ من WordPress: " + code + " - " + errorMessage(responseBody));
    }

    /** WordPress's {@code message} from an error body, without its HTML tags. */
    private static String errorMessage(String responseBody) {
        JsonObject json = parseObjectOrNull(responseBody);
        if (json != null && json.has("message") && json.get("message").isJsonPrimitive()) {
            return json.get("message").getAsString().replaceAll("<[^>]+>", "").trim();
        }
        if (responseBody.isBlank()) {
            return "<empty>";
        }
        // A site without the REST API answers with a whole HTML page; its start is enough.
        return responseBody.length() > 200 ? responseBody.substring(0, 200) + "…" : responseBody;
    }

    private static JsonObject parseObjectOrNull(String responseBody) {
        try {
            JsonElement json = JsonParser.parseString(responseBody);
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject parseObject(String responseBody) throws IOException {
        JsonObject json = parseObjectOrNull(responseBody);
        if (json == null) {
            throw new IOException("رد WordPress غير مفهوم: " + errorMessage(responseBody));
        }
        return json;
    }

    private static JsonArray parseArray(String responseBody) throws IOException {
        try {
            return JsonParser.parseString(responseBody).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new IOException("رد WordPress غير مفهوم: " + errorMessage(responseBody), e);
        }
    }

    private static JsonArray ids(List<Integer> ids) {
        JsonArray array = new JsonArray();
        ids.forEach(array::add);
        return array;
    }
}
