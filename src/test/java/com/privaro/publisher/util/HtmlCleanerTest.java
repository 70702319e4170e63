/*
 * Checks that HtmlCleaner keeps only the HTML fragment of a model reply, dropping fences and the
 * prose or punctuation around it. It keeps markup that ends without a closing tag, trims plain
 * text and passes null through.
 */
package com.privaro.publisher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class HtmlCleanerTest {

    @Test
    void stripsFencesAndTheTextAroundTheFragment() {
        String reply = "Sure! Here is your article:\n```html\n<h2>Intro</h2><p>Body</p>\n```\nThanks!";
        assertEquals("<h2>Intro</h2><p>Body</p>", HtmlCleaner.clean(reply));
        assertEquals("<p>x</p>", HtmlCleaner.clean("<p>x</p>."));
    }

    @Test
    void keepsTrailingMarkupAndLeavesPlainTextAlone() {
        assertEquals("<p>a</p>\n<img src=\"x\">", HtmlCleaner.clean("<p>a</p>\n<img src=\"x\">"));
        assertEquals("no html here", HtmlCleaner.clean("  no html here  "));
        assertNull(HtmlCleaner.clean(null));
    }
}
