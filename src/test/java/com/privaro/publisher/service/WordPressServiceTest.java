/*
 * Runs WordPressService and WordPressPublisher against a mock server answering the site's REST API
 * paths. Responses are queued in the order the code must call, and next() checks each recorded
 * request's method and path in that same order. This pins down a full publish as: download the
 * image, upload it, set its alt text, resolve the category and each tag, then create the post.
 * Other tests cover URL rules, a failed upload, a term_exists reply, paging and a rejected
 * password.
 */
package com.privaro.publisher.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privaro.publisher.model.ArticleContent;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.model.SeoMetadata;
import com.privaro.publisher.model.WordPressSite;
import com.privaro.publisher.provider.Publisher;
import com.privaro.publisher.provider.WordPressPublisher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WordPressServiceTest {

    private static final String USER = "editor";
    /**
     * The password holds spaces, and every authenticated request must carry Basic credentials
     * built from this exact text in UTF-8.
     */
    private static final String PASSWORD = "abcd efgh ijkl mnop";
    private static final String AUTH = Credentials.basic(USER, PASSWORD, StandardCharsets.UTF_8);
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private MockWebServer server;
    private String site;

    @BeforeEach
    void start() throws IOException {
        server = new MockWebServer();
        server.start();
        // The mock server's URL ends with a slash, which the tests join directly with paths such
        // as my-post/.
        site = server.url("/").toString();
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * Fails unless the next request's method, path and query match exactly, so requests must
     * arrive in the order they are asserted.
     */
    private RecordedRequest next(String method, String pathAndQuery) throws InterruptedException {
        RecordedRequest request = server.takeRequest();
        assertEquals(method + " " + pathAndQuery, request.getMethod() + " " + request.getPath());
        return request;
    }

    private static JsonObject body(RecordedRequest request) {
        return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
    }

    private PublishTarget target() {
        return PublishTarget.ofWordPress(new WordPressSite("wp-1", "Local", site, USER, PASSWORD));
    }

    @Test
    void urlRules() {
        // Normalizing trims spaces, adds https when there is no scheme and removes trailing
        // slashes; null and blank both give the empty string.
        assertEquals("https://example.com/blog", WordPressService.normalizeUrl("  example.com/blog//  "));
        assertEquals("http://localhost:8080", WordPressService.normalizeUrl("http://localhost:8080/"));
        assertEquals("", WordPressService.normalizeUrl(null));
        assertEquals("", WordPressService.normalizeUrl("   "));

        assertTrue(WordPressService.isSecureUrl("https://example.com"));
        assertTrue(WordPressService.isSecureUrl("http://localhost:8080"));
        assertTrue(WordPressService.isSecureUrl("http://127.0.0.1"));
        assertTrue(WordPressService.isSecureUrl("http://[::1]:8080"));
        assertTrue(WordPressService.isSecureUrl(WordPressService.normalizeUrl(site)));
        assertFalse(WordPressService.isSecureUrl("http://example.com"));
        assertFalse(WordPressService.isSecureUrl("http://127.0.0.1.example.com"));
        assertFalse(WordPressService.isSecureUrl("ftp://example.com"));
        assertFalse(WordPressService.isSecureUrl(""));
    }

    @Test
    void publishesWithCategoryTagsFeaturedImageAndAltText() throws Exception {
        // Eight responses for the eight calls of a full publish, in call order: download, upload,
        // alt text, category search, a search for each tag plus a create for News, which matches
        // nothing, and finally the post.
        server.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(PNG)));
        server.enqueue(json(201, "{\"id\":7}"));
        server.enqueue(json(200, "{\"id\":7}"));
        // Searching for Tech returns Technology and tech; the expected id 3 shows that the name
        // must match ignoring case, not that the first result is taken.
        server.enqueue(json(200, "[{\"id\":2,\"name\":\"Technology\"},{\"id\":3,\"name\":\"tech\"}]"));
        server.enqueue(json(200, "[]"));
        server.enqueue(json(201, "{\"id\":11,\"name\":\"News\"}"));
        server.enqueue(json(200, "[{\"id\":13,\"name\":\"AI\"}]"));
        server.enqueue(json(201, "{\"id\":99,\"link\":\"" + site + "my-post/\"}"));

        String image = server.url("/photos/header").toString();
        ArticleContent article = new ArticleContent("Original", "My post", "<p>Body</p>", image, "my-post",
                new SeoMetadata("A short summary", List.of("News", "AI"), "A lighthouse at dusk"));
        // The false flag publishes rather than saving a draft, as the status asserted below shows.
        Publisher.PublishedPost post = new WordPressPublisher().publish(target(), article, "Tech", false);

        assertEquals(site + "my-post/", post.postUrl());
        // The reported post id is the post's link, not the numeric id 99 in the reply.
        assertEquals(post.postUrl(), post.postId());

        RecordedRequest download = next("GET", "/photos/header");
        assertNull(download.getHeader("Authorization"), "the image host must not get the WordPress password");

        // The upload carries the post title URL-encoded in the query and the raw image bytes, with
        // the file name given in Content-Disposition.
        RecordedRequest upload = next("POST", "/wp-json/wp/v2/media?title=My%20post");
        assertEquals(AUTH, upload.getHeader("Authorization"));
        assertEquals("attachment; filename=\"image.png\"", upload.getHeader("Content-Disposition"));
        assertTrue(upload.getHeader("Content-Type").startsWith("image/png"));
        assertArrayEquals(PNG, upload.getBody().readByteArray());

        assertEquals("A lighthouse at dusk", body(next("POST", "/wp-json/wp/v2/media/7")).get("alt_text").getAsString());
        assertEquals(AUTH, next("GET", "/wp-json/wp/v2/categories?search=Tech&per_page=100").getHeader("Authorization"));
        next("GET", "/wp-json/wp/v2/tags?search=News&per_page=100");
        assertEquals("News", body(next("POST", "/wp-json/wp/v2/tags")).get("name").getAsString());
        next("GET", "/wp-json/wp/v2/tags?search=AI&per_page=100");

        RecordedRequest create = next("POST", "/wp-json/wp/v2/posts");
        assertEquals(AUTH, create.getHeader("Authorization"));
        JsonObject sent = body(create);
        assertEquals("My post", sent.get("title").getAsString());
        assertEquals("<p>Body</p>", sent.get("content").getAsString(), "a featured image is not repeated in the body");
        assertEquals("publish", sent.get("status").getAsString());
        assertEquals("my-post", sent.get("slug").getAsString());
        assertEquals("[3]", sent.get("categories").toString());
        // News was created as 11 and AI was found as 13, and the ids keep the order of the tags.
        assertEquals("[11,13]", sent.get("tags").toString());
        assertEquals(7, sent.get("featured_media").getAsInt());
        assertEquals("A short summary", sent.get("excerpt").getAsString());
    }

    @Test
    void failedUploadStillPublishesADraftWithoutFeaturedImage() throws Exception {
        // The upload fails with 500, yet the publisher must still create the post, just without a
        // featured image.
        server.enqueue(json(500, "{\"code\":\"rest_upload_unknown_error\",\"message\":\"Disk full\"}"));
        server.enqueue(json(201, "{\"id\":5,\"link\":\"" + site + "?p=5\"}"));

        String dataUri = "data:image/png;base64," + Base64.getEncoder().encodeToString(PNG);
        // No SEO data and a null slug, so slug, tags and excerpt must all be left out of the post.
        ArticleContent article = new ArticleContent("Original", "Draft", "<p>Body</p>", dataUri, null);
        // A null category leaves out categories, and true makes the status draft.
        Publisher.PublishedPost post = new WordPressPublisher().publish(target(), article, null, true);

        assertEquals(site + "?p=5", post.postUrl());
        RecordedRequest upload = next("POST", "/wp-json/wp/v2/media?title=Draft");
        assertArrayEquals(PNG, upload.getBody().readByteArray());

        JsonObject sent = body(next("POST", "/wp-json/wp/v2/posts"));
        assertEquals("draft", sent.get("status").getAsString());
        // A data: URI is never put into the body, even when the upload failed.
        assertEquals("<p>Body</p>", sent.get("content").getAsString());
        for (String absent : List.of("featured_media", "slug", "categories", "tags", "excerpt")) {
            assertFalse(sent.has(absent), absent + " must be left out");
        }
    }

    @Test
    void termExistsAnswerGivesTheExistingId() throws Exception {
        // The search finds nothing, and the create answers term_exists with the id under
        // data.term_id, which must be returned in place of an error.
        server.enqueue(json(200, "[]"));
        server.enqueue(json(400, "{\"code\":\"term_exists\",\"message\":\"A term with the name provided already"
                + " exists in this taxonomy.\",\"data\":{\"status\":400,\"term_id\":5}}"));

        assertEquals(5, new WordPressService().findOrCreateCategoryId(site, USER, PASSWORD, "News & Events"));
        // The ampersand and the space are percent-encoded in the search query.
        next("GET", "/wp-json/wp/v2/categories?search=News%20%26%20Events&per_page=100");
        assertEquals("News & Events", body(next("POST", "/wp-json/wp/v2/categories")).get("name").getAsString());
    }

    @Test
    void listsCategoriesOverAllPages() throws Exception {
        // X-WP-TotalPages of 2 makes the service fetch page 2 as well; each name maps to its post
        // count, zero included.
        server.enqueue(json(200, "[{\"id\":1,\"name\":\"Tech\",\"count\":4}]").setHeader("X-WP-TotalPages", "2"));
        server.enqueue(json(200, "[{\"id\":2,\"name\":\"Travel\",\"count\":0}]").setHeader("X-WP-TotalPages", "2"));

        Map<String, Integer> categories = new WordPressService().listCategories(site, USER, PASSWORD);

        assertEquals(Map.of("Tech", 4, "Travel", 0), categories);
        next("GET", "/wp-json/wp/v2/categories?per_page=100&page=1");
        next("GET", "/wp-json/wp/v2/categories?per_page=100&page=2");
    }

    @Test
    void rejectedPasswordCarriesWordPressMessage() throws Exception {
        server.enqueue(json(401, "{\"code\":\"incorrect_password\",\"message\":\"The provided password is an"
                + " invalid application password.\",\"data\":{\"status\":401}}"));

        IOException e = assertThrows(IOException.class,
                () -> new WordPressService().testConnection(site, USER, "wrong"));

        assertTrue(e.getMessage().contains("The provided password is an invalid application password."), e.getMessage());
        // The connection test reads users/me with the given credentials, and the thrown message
        // must hold WordPress's own text.
        RecordedRequest request = next("GET", "/wp-json/wp/v2/users/me");
        assertEquals(Credentials.basic(USER, "wrong", StandardCharsets.UTF_8), request.getHeader("Authorization"));
    }
}
