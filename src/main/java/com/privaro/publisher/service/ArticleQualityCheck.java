package com.privaro.publisher.service;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects article generations that should not be published: an empty answer, a refusal
 * instead of an article, Markdown instead of HTML, output cut off before its end, an
 * article without sub-headings, or one far shorter than requested.
 */
public final class ArticleQualityCheck {

    /**
     * Articles shorter than this share of the requested word count are rejected.
     */
    static final double MIN_LENGTH_RATIO = 0.5;

    /** Characters of article text inspected for a refusal. */
    private static final int OPENING_CHARS = 200;

    /**
     * Phrases a model opens with instead of the article. Matching is limited to the
     * opening: an article that discusses AI may contain "as an AI model" in its body.
     */
    private static final List<String> REFUSALS = List.of(
            "i'm sorry", "i am sorry", "i cannot", "i can't", "i can not",
            "i'm unable", "i am unable", "as an ai", "as a language model",
            "عذرا", "عذرًا", "عذراً", "آسف", "لا أستطيع", "لا يمكنني",
            "كنموذج لغوي", "بصفتي نموذج", "بصفتي ذكاء"
    );

    /**
     * The [\s>] requires the tag name to end there, so "<h2>" and "<h2 class=...>" match but
     * "<h20" does not. For PARAGRAPH this keeps "<pre>" and "<param>" from counting as paragraphs.
     */
    private static final Pattern H2 = Pattern.compile("(?i)<h2[\\s>]");
    private static final Pattern PARAGRAPH = Pattern.compile("(?i)<p[\\s>]");
    /**
     * Multiline mode lets a heading match on any line. It needs one to six '#' characters,
     * whitespace, then text.
     */
    private static final Pattern MARKDOWN_HEADING = Pattern.compile("(?m)^\\s*#{1,6}\\s+\\S");

    private ArticleQualityCheck() {}

    /**
     * The reason {@code html} must not be published, or {@code null} when it looks like a
     * usable article.
     */
    public static String problem(String html, String articleLength) {
        // Checks run in order and only the first problem found is reported. Messages are in
        // Arabic.
        if (html == null || html.isBlank()) {
            return "النموذج أعاد ردًّا فارغًا";
        }
        String text = SeoService.plainText(html);
        // Only the first 200 characters of plain text are searched. Lower-casing affects the
        // English phrases and leaves the Arabic ones unchanged.
        String opening = text.substring(0, Math.min(OPENING_CHARS, text.length()))
                .toLowerCase(Locale.ROOT);
        for (String refusal : REFUSALS) {
            if (opening.contains(refusal)) {
                return "النموذج اعتذر عن كتابة المقال بدل كتابته";
            }
        }
        // Markdown headings without any HTML paragraph mean the model answered in Markdown.
        if (!PARAGRAPH.matcher(html).find() && MARKDOWN_HEADING.matcher(html).find()) {
            return "النموذج أعاد Markdown بدل HTML";
        }
        // Any text after the last tag counts as cut off, even if the article is otherwise
        // complete.
        if (!html.trim().endsWith(">")) {
            return "المقال مقطوع قبل نهايته";
        }
        if (!H2.matcher(html).find()) {
            return "المقال بلا عناوين فرعية";
        }
        int words = wordCount(text);
        // The cast truncates: short 600 × 0.5 = 300, medium 600, long 1,000.
        int minimum = (int) (ArticlePrompt.wordCount(articleLength) * MIN_LENGTH_RATIO);
        if (words < minimum) {
            return "المقال قصير جدًا (" + words + " كلمة، والحد الأدنى " + minimum + ")";
        }
        return null;
    }

    /**
     * Does nothing when {@code html} looks usable.
     *
     * @throws IOException describing the problem otherwise
     */
    public static void require(String html, String articleLength) throws IOException {
        String problem = problem(html, articleLength);
        if (problem != null) {
            throw new IOException("رُفض المقال في فحص الجودة: " + problem);
        }
    }

    static int wordCount(String text) {
        if (text == null || text.isBlank()) {
            return 0;
        }
        int count = 0;
        // Counts runs of letters or digits, so "don't" counts as 2 words and "e-mail" as 2.
        Matcher m = Pattern.compile("[\\p{L}\\p{N}]+").matcher(text);
        while (m.find()) {
            count++;
        }
        return count;
    }
}
