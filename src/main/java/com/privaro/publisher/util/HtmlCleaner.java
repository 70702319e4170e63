/*
 * Cleans text around an HTML fragment. It strips Markdown code fences, then trims the text so it
 * runs from the earliest known opening tag to the latest known closing tag.
 */
package com.privaro.publisher.util;

public final class HtmlCleaner {

    private static final String[] HTML_STARTS = {
            "<div", "<p", "<article", "<section", "<h1", "<h2", "<h3", "<ul", "<ol"
    };

    private static final String[] HTML_ENDS = {
            "</div>", "</p>", "</article>", "</section>", "</ul>", "</ol>"
    };

    private HtmlCleaner() {
    }

    /**
     * Removes code fences and any leading/trailing non-HTML text (such as conversational AI
     * preamble) surrounding an HTML fragment.
     */
    public static String clean(String text) {
        // Null or blank input is returned as given, without trimming.
        if (text == null || text.trim().isEmpty()) {
            return text;
        }

        // The html-tagged fence is removed first, along with its trailing whitespace; the second
        // pattern then removes every remaining fence.
        text = text.replaceAll("```html\\s*", "");
        text = text.replaceAll("```\\s*", "");

        int firstHtmlTag = -1;
        for (String tag : HTML_STARTS) {
            int pos = text.indexOf(tag);
            // Keeps the smallest index among the prefixes: "Sure! <p>Hi</p>" gives 6, so the first
            // six characters are dropped.
            if (pos >= 0 && (firstHtmlTag == -1 || pos < firstHtmlTag)) {
                firstHtmlTag = pos;
            }
        }

        if (firstHtmlTag > 0) {
            text = text.substring(firstHtmlTag);
        }

        int lastClosingTag = -1;
        for (String tag : HTML_ENDS) {
            int pos = text.lastIndexOf(tag);
            if (pos >= 0) {
                int end = pos + tag.length();
                if (end > lastClosingTag) {
                    lastClosingTag = end;
                }
            }
        }

        // Trailing text is cut only when it does not start with "<": "<p>a</p> Hope this helps"
        // becomes "<p>a</p>", while "<p>a</p><img>" is kept whole.
        if (lastClosingTag > 0 && lastClosingTag < text.length()) {
            String afterTag = text.substring(lastClosingTag).trim();
            if (!afterTag.isEmpty() && !afterTag.startsWith("<")) {
                text = text.substring(0, lastClosingTag);
            }
        }

        return text.trim();
    }
}
