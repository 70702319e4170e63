package com.privaro.publisher.service;

import com.google.gson.JsonParser;
import com.privaro.publisher.provider.ContentGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Drafts a set of article-title ideas around one rough topic.
 *
 * <p>It produces candidates and nothing else, using the given content
 * generator.
 */
public final class TitleIdeasService {

    public static final int MIN_COUNT = 3;
    public static final int MAX_COUNT = 30;
    /** Longer than any sensible heading; guards against a model that
     *  paragraphs its answer instead of listing titles. */
    static final int MAX_TITLE_LENGTH = 150;

    private TitleIdeasService() {
    }

    /**
     * Returns distinct title ideas for {@code topic}.
     *
     * @throws IllegalArgumentException if the topic is blank
     * @throws IOException when the model fails or only returns unusable lines
     */
    public static List<String> generate(
            String topic, int count, String language, ContentGenerator generator) throws IOException {
        if (topic == null || topic.isBlank()) {
            throw new IllegalArgumentException("topic is required");
        }
        // Out-of-range counts are pulled into range, e.g. 0 becomes 3 and 50 becomes 30.
        int wanted = Math.clamp(count, MIN_COUNT, MAX_COUNT);

        String reply = generator.complete(prompt(topic.trim(), wanted, language));
        List<String> titles = parse(reply, wanted);
        // Parsing can discard every line, so an empty list becomes an IOException and callers
        // never receive an empty result.
        if (titles.isEmpty()) {
            throw new IOException("لم يُرجع النموذج أي عنوان صالح");
        }
        return titles;
    }

    /** The instruction sent to the model. */
    static String prompt(String topic, int count, String language) {
        // Any other value, including null, selects Arabic.
        boolean english = "english".equalsIgnoreCase(language);
        String lang = english ? "English" : "Arabic";
        return "You are an experienced blog editor and SEO strategist. "
                + "Suggest " + count + " blog article titles in " + lang + " about: " + topic + "\n"
                + "Rules:\n"
                + "- Each title targets a different search intent or angle (how-to, list, "
                + "comparison, guide, mistakes, questions people ask, beginner vs advanced), "
                + "so no two articles overlap.\n"
                + "- Specific and useful, 40 to 70 characters, natural " + lang
                + ", no clickbait, no emojis, no quotation marks, no numbering.\n"
                + "- Use a number in some titles only where it fits naturally.\n"
                + "Return ONLY a JSON array of strings, with no markdown and no other text.";
    }

    /**
     * Pulls titles out of whatever the model returned.
     *
     * <p>Prefers a JSON array; falls back to one title per line, which is what
     * a model ends up writing when the JSON instruction is ignored. Either way
     * the result is cleaned and de-duplicated, so a reply of numbered prose
     * still yields usable titles.
     */
    static List<String> parse(String reply, int max) {
        if (reply == null) {
            return List.of();
        }
        List<String> raw = new ArrayList<>();

        // First '[' to last ']' skips prose or code fences around the array, e.g. "Here: ["A","B"]
        // done" parses as ["A","B"].
        int start = reply.indexOf('[');
        int end = reply.lastIndexOf(']');
        boolean parsedJson = false;
        if (start >= 0 && end > start) {
            try {
                var parsed = JsonParser.parseString(reply.substring(start, end + 1));
                if (parsed.isJsonArray()) {
                    var array = parsed.getAsJsonArray();
                    for (var element : array) {
                        // Objects, nested arrays and JSON nulls are dropped; numbers and booleans
                        // become their text.
                        if (element.isJsonPrimitive()) {
                            raw.add(element.getAsString());
                        }
                    }
                    // Any valid array, even an empty one, disables the line fallback, so an empty
                    // array ends as no titles.
                    parsedJson = true;
                }
            } catch (RuntimeException ignored) {
                // Not JSON after all; the line-based fallback below covers it.
            }
        }
        if (!parsedJson) {
            // \R splits on any line break, including \r\n.
            raw.addAll(List.of(reply.split("\\R")));
        }

        Set<String> seen = new LinkedHashSet<>();
        List<String> titles = new ArrayList<>();
        for (String line : raw) {
            String title = clean(line);
            if (title.isEmpty() || title.length() > MAX_TITLE_LENGTH || title.startsWith("```")) {
                continue;
            }
            // Duplicates are found case-insensitively; the first spelling seen is the one kept.
            if (seen.add(title.toLowerCase(Locale.ROOT))) {
                titles.add(title);
            }
            // Stops as soon as max titles are kept; later lines are never cleaned.
            if (titles.size() == max) {
                break;
            }
        }
        return titles;
    }

    /** Strips list markers, numbering, quotes, and stray punctuation. */
    static String clean(String line) {
        if (line == null) {
            return "";
        }
        String title = line.trim();

        // Leading bullets and numbering, including Arabic-Indic digits.
        title = title.replaceFirst("^(?:[-*•]+|\\d+[.)\\-:]|[٠-٩]+[.)\\-:])\\s*", "");
        // Markdown emphasis left over from "**Title**".
        title = title.replace("**", "");
        // Collapse internal whitespace a model sometimes double-spaces.
        title = title.replaceAll("\\s+", " ").trim();
        // Trailing comma or Arabic comma from JSON array lines read one by one.
        title = title.replaceAll("[,،]$", "").trim();

        // Strip quotes wrapped around the whole title.
        while (title.length() >= 2 && isQuote(title.charAt(0))
                && isQuote(title.charAt(title.length() - 1))) {
            // Loops so nested wrappers go too, e.g. «"Title"» becomes Title. The two ends need not
            // be the same quote character.
            title = title.substring(1, title.length() - 1).trim();
        }
        // A line of only brackets, braces, commas, and quotes is structure, not content.
        if (title.matches("[\\[\\]{},\"']*")) {
            return "";
        }
        // Trimmed again because quote stripping can expose a comma, e.g. "Title," becomes Title.
        return title.replaceAll("[,،]$", "").trim();
    }

    private static boolean isQuote(char c) {
        return c == '"' || c == '\'' || c == '“' || c == '”' || c == '«' || c == '»';
    }

}
