/*
 * Tests BloggerService's two slug builders and the guards that make its account and publishing
 * calls fail when no one is signed in. The slug tests are pure string checks against
 * MAX_SLUG_LENGTH. The sign-in tests share the service instance and the credentials file in
 * AppPaths.dataDir, deleting or writing that file around each check.
 */
package com.privaro.publisher.service;

import com.privaro.publisher.util.AppPaths;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** Slug rules and the sign-in guards of {@link BloggerService}; nothing here opens a browser or the network. */
class BloggerServiceTest {

    /**
     * A desktop OAuth client file with an installed section; it is written to disk only to show
     * that a client file without stored tokens still leaves every call refused.
     */
    private static final String DESKTOP_CLIENT = """
            {"installed":{"client_id":"id.apps.googleusercontent.com","client_secret":"secret",
            "auth_uri":"https://accounts.google.com/o/oauth2/auth","token_uri":"https://oauth2.googleapis.com/token",
            "redirect_uris":["http://localhost"]}}""";

    @Test
    void customSlugKeepsArabicLettersAndDigitsAndJoinsTheRestWithOneHyphen() {
        // Spaces, punctuation and the dash collapse to single hyphens, leading and trailing ones
        // are dropped, and Arabic letters and digits survive.
        assertEquals("كيف-تتعلم-البرمجة-دليل-2024",
                BloggerService.generateSlugFromTitle("  كيف تتعلم البرمجة؟ — دليل 2024!! "));
        // Harakat are dropped without splitting the word.
        assertEquals("مرحبا-بالعالم", BloggerService.generateSlugFromTitle("مَرْحَباً بالعالَم"));
        // Latin letters are lower-cased, and this slug keeps their accents.
        assertEquals("hello-world-café", BloggerService.generateSlugFromTitle("Hello, World: Café..."));
        // A title with nothing but punctuation gives null, not an empty slug.
        assertNull(BloggerService.generateSlugFromTitle("?! -- !?"));
    }

    @Test
    void englishSlugKeepsOnlyAsciiLettersAndDigits() {
        // The ampersand and the dash vanish, and each run of dropped characters becomes one
        // hyphen.
        assertEquals("how-to-learn-java-21-fast-easy",
                BloggerService.generateEnglishSlug("How to Learn Java 21 — Fast & Easy!"));
        // Non-ASCII letters are removed with no hyphen in their place, so Café becomes caf.
        assertEquals("caf-au-lait", BloggerService.generateEnglishSlug("Café au lait"));
        // Arabic words drop out entirely, and a title with no ASCII letters or digits yields null.
        assertEquals("seo", BloggerService.generateEnglishSlug("دليل SEO الكامل"));
        assertNull(BloggerService.generateEnglishSlug("دليل كامل"));
    }

    @Test
    void longSlugsAreCutAtAWordBoundary() {
        // The last assertion shows MAX_SLUG_LENGTH is at most 100, so these slugs of well over 100
        // characters must be shortened.
        String title = "ten words of text ".repeat(10);
        for (String slug : List.of(BloggerService.generateSlugFromTitle(title),
                BloggerService.generateEnglishSlug(title),
                BloggerService.generateSlugFromTitle("كلمات عربية كثيرة ".repeat(10)))) {
            assertTrue(slug.length() <= BloggerService.MAX_SLUG_LENGTH, slug);
            assertFalse(slug.endsWith("-"), slug);
        }
        String english = BloggerService.generateEnglishSlug(title);
        // The cut English slug must end on a whole word: with a hyphen appended, it is still a
        // prefix of the full slug.
        assertTrue(("ten-words-of-text-".repeat(10)).startsWith(english + "-"), english);
        // A single word longer than the bound is cut at the bound.
        assertEquals(BloggerService.MAX_SLUG_LENGTH, BloggerService.generateEnglishSlug("a".repeat(100)).length());
    }

    @Test
    void loginWithoutCredentialsFileFailsNamingTheFile() throws Exception {
        // Removes the data-dir client file first; assumeFalse then skips rather than fails the
        // test if the service still reports a credentials file.
        Files.deleteIfExists(credentialsPath());
        BloggerService service = BloggerService.getInstance();
        // A credentials.json next to the project would start a real sign-in; never do that here.
        assumeFalse(service.hasCredentialsFile());

        // login must fail at once with FileNotFoundException, and its message names
        // credentials.json.
        FileNotFoundException e = assertThrows(FileNotFoundException.class, service::login);
        assertTrue(e.getMessage().contains("credentials.json"), e.getMessage());
    }

    @Test
    void callsNeedingASignInRefuseWithoutOne() throws Exception {
        BloggerService service = BloggerService.getInstance();
        // Stored tokens are cleared first, so the refusals come from the missing sign-in and not
        // from a leftover session.
        service.clearCredentials();
        Files.deleteIfExists(credentialsPath());
        assertAllRefuse(service);

        // With a client file but no stored tokens, still no browser and no request.
        Files.writeString(credentialsPath(), DESKTOP_CLIENT);
        // The finally removes the client file even when an assertion fails, so it cannot affect
        // later tests.
        try {
            assertAllRefuse(service);
        } finally {
            Files.deleteIfExists(credentialsPath());
        }
    }

    private static void assertAllRefuse(BloggerService service) {
        // Covers each call that needs an account: user email, blog list, labels, publishing and
        // post URL lookup.
        List<Executable> calls = List.of(
                service::getUserEmail,
                service::getMyBlogs,
                () -> service.getLabelsWithCount("1"),
                () -> service.publishPost("1", "title", "<p>x</p>", List.of("news"), false, "slug"),
                () -> service.getPostUrl("1", "2"));
        for (Executable call : calls) {
            // Every call must throw IllegalStateException with exactly the NOT_SIGNED_IN message.
            IllegalStateException e = assertThrows(IllegalStateException.class, call);
            assertEquals(BloggerService.NOT_SIGNED_IN, e.getMessage());
        }
    }

    private static Path credentialsPath() {
        // Resolves the client file name GoogleCredentialsFile.FILE_NAME inside the application
        // data directory.
        return AppPaths.dataDir().resolve(GoogleCredentialsFile.FILE_NAME);
    }
}
