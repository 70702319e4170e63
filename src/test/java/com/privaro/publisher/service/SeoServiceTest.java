/*
 * Checks how SEO metadata is taken from a model reply and filled in from the article. parse finds
 * a single JSON object inside a reply, collapses whitespace and cleans tags. fallback takes a
 * description from the first long paragraph and alt text from the title, and merge fills the
 * parsed data's gaps from it. generate returns the fallback when the model fails, and truncate
 * cuts text at a word boundary.
 */
package com.privaro.publisher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privaro.publisher.model.SeoMetadata;
import com.privaro.publisher.provider.ContentGenerator;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class SeoServiceTest {

    /**
     * The short first paragraph is passed over, so the fallback description must come from the
     * longer second one.
     */
    private static final String BODY = "<h2>Intro</h2><p>Short.</p>"
            + "<p>This first long paragraph explains the topic in enough detail.</p>";

    @Test
    void parsesTheJsonInsideAReplyAndCleansTheTags() {
        SeoMetadata seo = SeoService.parse("Here you go:\n```json\n{\"description\": \"  A   description \","
                + " \"tags\": [\"#SEO\", \"seo\", \"java\", 7, null, [\"x\"], \"" + "t".repeat(41) + "\"],"
                + " \"imageAlt\": \"Alt\"}\n```");
        assertEquals("A description", seo.description());
        // Tags lose the hash, a repeat differing only in case is dropped, and the number 7 becomes
        // text; null, the nested array and the 41-character tag are discarded.
        assertEquals(List.of("SEO", "java", "7"), seo.tags());
        assertEquals("Alt", seo.imageAlt());
        assertNull(SeoService.parse("no json"));
        // Two separate objects give no single JSON to take, so parse returns null.
        assertNull(SeoService.parse("{\"a\": 1} and {\"b\": 2}"));
    }

    @Test
    void fillsWhatTheModelLeftOutFromTheArticle() {
        SeoMetadata fallback = SeoService.fallback("  My   title ", BODY);
        assertEquals("This first long paragraph explains the topic in enough detail.", fallback.description());
        assertEquals("My title", fallback.imageAlt());
        assertTrue(fallback.tags().isEmpty());

        SeoMetadata merged = SeoService.merge(SeoService.parse("{\"tags\": [\"a\"]}"), fallback);
        assertEquals(fallback.description(), merged.description());
        assertEquals(List.of("a"), merged.tags());
        assertEquals("My title", merged.imageAlt());
    }

    @Test
    void aFailingModelGivesTheFallback() {
        ContentGenerator failing = new ContentGenerator() {
            @Override public String id() { return "failing"; }
            @Override public String displayName() { return "failing"; }
            @Override public boolean isConfigured() { return true; }
            @Override public String generateArticle(String title, String language) { return ""; }
            @Override public String complete(String prompt) throws IOException { throw new IOException("down"); }
        };
        assertEquals(SeoService.fallback("T", BODY), SeoService.generate("T", BODY, "English", failing));
    }

    @Test
    void truncatesAtAWordBoundaryWithAnEllipsis() {
        // Fifty words cut at 30 characters end after five whole words plus the ellipsis; one
        // 40-character word has no boundary, so 29 characters and the ellipsis fill the limit.
        String cut = SeoService.truncate("word ".repeat(50), 30);
        assertEquals("word word word word word…", cut);
        assertEquals(("x".repeat(29)) + "…", SeoService.truncate("x".repeat(40), 30));
        assertNull(SeoService.truncate("   ", 30));
    }
}
