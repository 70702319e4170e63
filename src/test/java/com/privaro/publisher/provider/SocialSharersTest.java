/*
 * Drives TelegramSharer and FacebookPageSharer against a local MockWebServer whose URL is passed
 * as the API base, checking the requests they send, the links they return and the errors they
 * raise. Tokens come from the ConfigService singleton, so each test sets the one it needs.
 * Responses are queued in the order the sharer is expected to make its calls.
 */
package com.privaro.publisher.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privaro.publisher.service.ConfigService;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SocialSharersTest {

    /**
     * The title contains angle brackets so the tests can see HTML escaping on Telegram and URL
     * encoding on Facebook.
     */
    private static final SocialSharer.SharedPost POST =
            new SocialSharer.SharedPost("Title <1>", "About it", "https://blog/p/1", "https://img/1.png");

    private final MockWebServer server = new MockWebServer();
    private final ConfigService config = ConfigService.getInstance();

    /**
     * The config is process-wide, so both tokens are cleared after each test or they would carry
     * into the next one.
     */
    @AfterEach
    void stop() throws IOException {
        server.shutdown();
        config.set(ConfigService.TELEGRAM_BOT_TOKEN, null);
        config.set(ConfigService.FACEBOOK_PAGE_TOKEN, null);
    }

    @Test
    void telegramFallsBackToATextMessageWhenThePhotoIsRefused() throws Exception {
        // The token is padded with spaces; the request path checked below shows it is trimmed
        // before use.
        config.set(ConfigService.TELEGRAM_BOT_TOKEN, " 123:secret ");
        // The first reply refuses the photo with 400; the second accepts the plain text message
        // the sharer sends instead.
        server.enqueue(new MockResponse().setResponseCode(400)
                .setBody("{\"ok\":false,\"description\":\"wrong file identifier\"}"));
        server.enqueue(new MockResponse().setBody(
                "{\"ok\":true,\"result\":{\"message_id\":7,\"chat\":{\"id\":-100555}}}"));

        // The link is built from the reply: chat id -100555 loses its -100 prefix to give 555, and
        // message_id 7 is appended.
        String link = new TelegramSharer(server.url("/").toString()).share(POST, "https://t.me/news");
        assertEquals("https://t.me/c/555/7", link);
        RecordedRequest photo = server.takeRequest();
        assertEquals("/bot123:secret/sendPhoto", photo.getPath());
        JsonObject message = JsonParser.parseString(server.takeRequest().getBody().readUtf8()).getAsJsonObject();
        // A channel given as a t.me URL is sent as an @name chat id.
        assertEquals("@news", message.get("chat_id").getAsString());
        // The text message bolds the HTML-escaped title and separates title, description and post
        // link with blank lines.
        assertEquals("<b>Title &lt;1&gt;</b>\n\nAbout it\n\nhttps://blog/p/1", message.get("text").getAsString());
    }

    @Test
    void telegramErrorsNeverShowTheToken() {
        config.set(ConfigService.TELEGRAM_BOT_TOKEN, "123:secret");
        // The error description echoes the bot path including the token; the raised message must
        // show a placeholder instead.
        server.enqueue(new MockResponse().setResponseCode(401)
                .setBody("{\"ok\":false,\"description\":\"Unauthorized for bot123:secret\"}"));
        IOException e = assertThrows(IOException.class,
                () -> new TelegramSharer(server.url("/").toString()).share(POST, "-100555"));
        assertFalse(e.getMessage().contains("secret"));
        assertTrue(e.getMessage().contains("<bot-token>"));
    }

    @Test
    void facebookPostsWithThePagesOwnToken() throws Exception {
        config.set(ConfigService.FACEBOOK_PAGE_TOKEN, "user-token");
        // The first call exchanges the configured token for the page's own access token; the
        // second posts to the page feed with that token.
        server.enqueue(new MockResponse().setBody("{\"access_token\":\"page-token\"}"));
        server.enqueue(new MockResponse().setBody("{\"id\":\"42_9\"}"));

        FacebookPageSharer sharer = new FacebookPageSharer(server.url("/").toString());
        // The page id 42 is taken from the URL path and the query is dropped; the returned link
        // uses the id the feed call returned.
        assertEquals("https://www.facebook.com/42_9", sharer.share(POST, "https://facebook.com/42?ref=x"));
        assertEquals("/v24.0/42?fields=access_token&access_token=user-token", server.takeRequest().getPath());
        RecordedRequest feed = server.takeRequest();
        assertEquals("/v24.0/42/feed", feed.getPath());
        String form = feed.getBody().readUtf8();
        assertTrue(form.contains("access_token=page-token"));
        // On Facebook the title is not HTML-escaped, only form-encoded: spaces become %20, angle
        // brackets are escaped, and newlines become %0A.
        assertTrue(form.contains("message=Title%20%3C1%3E%0A%0AAbout%20it"));
    }

    @Test
    void facebookReportsItsOwnErrorMessage() {
        config.set(ConfigService.FACEBOOK_PAGE_TOKEN, "user-token");
        // The token lookup fails with 400 and no body, yet the feed post is still made, and its
        // 403 error message becomes the exception text, prefixed with Facebook.
        server.enqueue(new MockResponse().setResponseCode(400));
        server.enqueue(new MockResponse().setResponseCode(403)
                .setBody("{\"error\":{\"message\":\"Requires pages_manage_posts\"}}"));
        IOException e = assertThrows(IOException.class,
                () -> new FacebookPageSharer(server.url("/").toString()).share(POST, "42"));
        assertEquals("Facebook: Requires pages_manage_posts", e.getMessage());
    }
}
