/*
 * Checks ArticleQualityCheck, which judges a generated HTML article against a requested length.
 * problem returns null or a message, require throws IOException carrying that message, and
 * wordCount counts words. Each rejection case is told apart by a distinct marker in the returned
 * message.
 */
package com.privaro.publisher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ArticleQualityCheckTest {

    /** An article with a sub-heading and {@code words} words of body text. */
    static String article(int words) {
        // trim drops the trailing space left by repeat, so the paragraph holds exactly the given
        // number of words.
        return "<h2>Section</h2><p>" + "word ".repeat(words).trim() + "</p>";
    }

    @Test
    void acceptsAnArticleOfTheRequestedLength() throws IOException {
        // 320 words pass for short and 700 for medium, so those lengths' minimums lie at or below
        // these counts.
        assertNull(ArticleQualityCheck.problem(article(320), "short"));
        ArticleQualityCheck.require(article(700), "medium");
    }

    @Test
    void rejectsEachKindOfBadGeneration() {
        assertNotNull(ArticleQualityCheck.problem(" ", "short"));
        assertTrue(ArticleQualityCheck.problem("<p>I'm sorry, I cannot write that.</p>", "short")
                .contains("اعتذر"));
        assertTrue(ArticleQualityCheck.problem("## Title\nSome text", "short").contains("Markdown"));
        // A trailing unclosed paragraph marks the article as cut off, even though 400 good words
        // come before it.
        assertTrue(ArticleQualityCheck.problem(article(400) + "<p>cut off mid", "short").contains("مقطوع"));
        // Enough words but no sub-heading is still rejected.
        assertTrue(ArticleQualityCheck.problem("<p>" + "word ".repeat(400) + "</p>", "short")
                .contains("عناوين"));
        assertTrue(ArticleQualityCheck.problem(article(100), "short").contains("قصير"));
        // 400 words fall short of long, and the message names the 1000-word requirement.
        IOException e = assertThrows(IOException.class, () -> ArticleQualityCheck.require(article(400), "long"));
        assertTrue(e.getMessage().contains("1000"));
    }

    @Test
    void aRefusalIsOnlyLookedForInTheOpening() {
        // The refusal phrase only counts near the start; here it follows 330 words, so the article
        // passes.
        String body = article(330) + "<p>As an AI model, a chatbot ...</p>";
        assertNull(ArticleQualityCheck.problem(body, "short"));
    }

    @Test
    void countsRunsOfLettersAndDigits() {
        // Apostrophes and hyphens split words, so don't e-mail counts as four; Arabic words and a
        // number count the same way.
        assertEquals(4, ArticleQualityCheck.wordCount("don't e-mail"));
        assertEquals(3, ArticleQualityCheck.wordCount("مرحبا بكم 2024"));
    }
}
