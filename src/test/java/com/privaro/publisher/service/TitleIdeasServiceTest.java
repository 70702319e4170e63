/*
 * Checks that title ideas are read from a JSON array inside prose, or else from numbered or
 * bulleted lines. Titles are deduplicated ignoring case, cleaned of markup and quotes, and capped
 * at the requested count. A reply without titles, or a blank topic, is an error.
 */
package com.privaro.publisher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.privaro.publisher.provider.ContentGenerator;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class TitleIdeasServiceTest {

    @Test
    void readsAJsonArrayInsideProse() {
        assertEquals(List.of("First idea", "Second idea"),
                TitleIdeasService.parse("Sure: [\"First idea\", \"first IDEA\", {\"x\":1}, \"Second idea\"] done", 10));
    }

    @Test
    void fallsBackToNumberedLinesAndCleansThem() {
        // Bold marks, angle quotes, the non-Latin list number, trailing comma and straight quotes
        // are stripped, while the fence, the bracket and the 151-character line give no titles.
        String reply = "1. **«How to start»**\n٢) Second title,\n- \"Third\"\n```\n[\n" + "x".repeat(151);
        assertEquals(List.of("How to start", "Second title", "Third"), TitleIdeasService.parse(reply, 10));
        assertEquals(List.of("How to start"), TitleIdeasService.parse(reply, 1));
    }

    @Test
    void aReplyWithoutUsableTitlesIsAnError() {
        ContentGenerator empty = new ContentGenerator() {
            @Override public String id() { return "empty"; }
            @Override public String displayName() { return "empty"; }
            @Override public boolean isConfigured() { return true; }
            @Override public String generateArticle(String title, String language) { return ""; }
            @Override public String complete(String prompt) { return "[]"; }
        };
        assertThrows(IOException.class, () -> TitleIdeasService.generate("topic", 5, "English", empty));
        assertThrows(IllegalArgumentException.class, () -> TitleIdeasService.generate(" ", 5, "English", empty));
    }
}
