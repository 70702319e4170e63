package com.privaro.publisher.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privaro.publisher.model.SeoMetadata;
import com.privaro.publisher.provider.ContentGenerator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.log4j.Log4j2;

/**
 * Derives SEO metadata for a finished article: a meta description, search tags
 * and an image alt text — generated from the title and the article's own
 * content.
 *
 * <p>Generation is best-effort. The model is asked for JSON and anything it
 * omits — or the whole call, when it fails — falls back to values derived
 * directly from the article.
 */
@Log4j2
public final class SeoService {

    /** Max length of a meta description. */
    static final int DESCRIPTION_MAX = 160;
    /** Max length of image alt text. */
    static final int ALT_MAX = 125;
    /** Max length of a single tag. */
    static final int TAG_MAX_LENGTH = 40;
    /** Max number of tags kept. */
    static final int MAX_TAGS = 6;

    private SeoService() {
    }

    /**
     * Generates SEO metadata for an article, falling back to content-derived
     * values for anything the model did not produce. The description or alt may
     * still be null when the article offers nothing usable; tags may be empty.
     *
     * @param generator the already-configured AI generator (null uses fallbacks only)
     * @param language  "English" for English tags/alt; any other value means Arabic
     */
    public static SeoMetadata generate(String title, String bodyHtml, String language,
                                       ContentGenerator generator) {
        // Built first because it is both the whole answer when there is no generator and the
        // source for fields the model leaves out.
        SeoMetadata fallback = fallback(title, bodyHtml);
        if (generator == null) {
            return fallback;
        }
        try {
            String plainText = plainText(bodyHtml);
            // Any exception from the generator or from parsing ends in the catch below and returns
            // the fallback.
            String reply = generator.complete(prompt(title, plainText, language));
            return merge(parse(reply), fallback);
        } catch (Exception e) {
            log.warn("Could not generate SEO data for '{}', using a fallback from the article: {}",
                    title, e.getMessage());
            return fallback;
        }
    }

    /** The prompt that asks the model for SEO metadata as compact JSON. */
    static String prompt(String title, String articleText, String language) {
        // Only "english", in any case, selects English. null or any other value means Arabic.
        boolean english = "english".equalsIgnoreCase(language);
        // Only the first 2000 characters are sent, to bound the prompt size.
        String excerpt = articleText.length() > 2000 ? articleText.substring(0, 2000) : articleText;
        String lang = english ? "English" : "Arabic";

        // MAX_TAGS / 2 is integer division: with 6 the prompt asks for "3 to 6" tags.
        return "You are an SEO specialist. For the blog article below, return ONLY a JSON object, "
                + "with no markdown and no other text, in exactly this shape:\n"
                + "{\"description\": \"...\", \"tags\": [\"...\"], \"imageAlt\": \"...\"}\n"
                + "Rules:\n"
                + "- description: a compelling meta description in " + lang + ", "
                + "120 to 155 characters, containing the article's main keyword, "
                + "no quotes or emojis.\n"
                + "- tags: " + MAX_TAGS / 2 + " to " + MAX_TAGS + " short tags in " + lang
                + " (1 to 3 words each) that readers would search for.\n"
                + "- imageAlt: a concise, descriptive alt text in " + lang + " for the article's "
                + "header image, under 120 characters.\n\n"
                + "Title: " + title + "\n\n"
                + "Article:\n" + excerpt;
    }

    /**
     * Extracts the JSON object from a model reply. Models often wrap it in
     * extra prose or code fences, so this slices from the first {@code {} to the
     * last {@code }} before parsing. Returns null when nothing usable is found.
     */
    static SeoMetadata parse(String reply) {
        if (reply == null) {
            return null;
        }
        // If the reply holds two separate objects, the slice spans both, fails to parse and yields
        // null.
        int start = reply.indexOf('{');
        int end = reply.lastIndexOf('}');
        if (start < 0 || end <= start) {
            return null;
        }
        JsonObject json;
        try {
            JsonElement parsed = JsonParser.parseString(reply.substring(start, end + 1));
            if (!parsed.isJsonObject()) {
                return null;
            }
            json = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }

        // The limits are enforced here even though the prompt asks for shorter text.
        String description = truncate(string(json, "description"), DESCRIPTION_MAX);
        String imageAlt = truncate(string(json, "imageAlt"), ALT_MAX);

        Set<String> tags = new LinkedHashSet<>();
        if (json.has("tags") && json.get("tags").isJsonArray()) {
            JsonArray array = json.getAsJsonArray("tags");
            for (JsonElement element : array) {
                // Nested arrays, objects and JSON null are skipped. Numbers and booleans are kept
                // as strings.
                if (!element.isJsonPrimitive()) {
                    continue;
                }
                // Leading hashes are removed, e.g. "#seo" becomes "seo".
                String tag = clean(element.getAsString()).replaceAll("^#+", "").trim();
                // Duplicates are found ignoring case and the first spelling wins. Overlong tags
                // are dropped, not truncated.
                if (!tag.isEmpty() && tag.length() <= TAG_MAX_LENGTH
                        && tags.stream().noneMatch(t -> t.equalsIgnoreCase(tag))) {
                    tags.add(tag);
                }
                if (tags.size() == MAX_TAGS) {
                    break;
                }
            }
        }
        return new SeoMetadata(description, new ArrayList<>(tags), imageAlt);
    }

    /** Takes the generated value when present, otherwise the fallback's. */
    static SeoMetadata merge(SeoMetadata generated, SeoMetadata fallback) {
        if (generated == null) {
            return fallback;
        }
        // Tags never fall back, because the fallback has none. An empty generated list stays
        // empty.
        return new SeoMetadata(
                generated.hasDescription() ? generated.description() : fallback.description(),
                generated.tags(),
                generated.hasImageAlt() ? generated.imageAlt() : fallback.imageAlt());
    }

    /**
     * Metadata built only from the article itself: the meta description is the
     * first paragraph of at least 40 characters, and the alt text is the title.
     * No tags.
     */
    static SeoMetadata fallback(String title, String bodyHtml) {
        String description = null;
        if (bodyHtml != null) {
            // (?is) matches <p> in any case, and across line breaks. The lazy group stops at the
            // first closing </p>.
            Matcher m = Pattern
                    .compile("(?is)<p[^>]*>(.*?)</p>")
                    .matcher(bodyHtml);
            // Stops at the first paragraph with at least 40 characters of plain text.
            while (m.find() && description == null) {
                String text = plainText(m.group(1));
                if (text.length() >= 40) {
                    description = truncate(text, DESCRIPTION_MAX);
                }
            }
        }
        // A null or blank title gives a null alt, because truncate returns null for empty text.
        return new SeoMetadata(description, List.of(), truncate(clean(title), ALT_MAX));
    }

    /** Strips HTML tags and collapses whitespace to plain prose. */
    static String plainText(String html) {
        if (html == null) {
            return "";
        }
        String text = html
                .replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ")
                .replaceAll("<[^>]+>", " ")
                .replace("&nbsp;", " ")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&");
        return clean(text);
    }

    /**
     * Truncates to at most {@code max} characters including a trailing ellipsis,
     * cutting at a word boundary when one lies past the halfway point.
     * Returns null for null/empty input.
     */
    static String truncate(String text, int max) {
        if (text == null) {
            return null;
        }
        String value = clean(text);
        if (value.isEmpty()) {
            return null;
        }
        if (value.length() <= max) {
            return value;
        }
        // max - 1 leaves room for the ellipsis, e.g. with max 160 it keeps 159 characters plus
        // "…".
        String cut = value.substring(0, max - 1);
        int space = cut.lastIndexOf(' ');
        // The cut moves back to a word boundary only if the last space lies past max / 2, e.g.
        // beyond index 80 for 160. Otherwise the word is cut in the middle.
        if (space > max / 2) {
            cut = cut.substring(0, space);
        }
        // Trailing spaces and punctuation, Arabic comma and semicolon included, are removed before
        // the ellipsis is added.
        return cut.replaceAll("[\\s,،.:;؛-]+$", "") + "…";
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonPrimitive()
                ? json.get(key).getAsString() : null;
    }

    private static String clean(String text) {
        // Returns "" for null so the result can be chained without null checks.
        return text == null ? "" : text.replaceAll("\\s+", " ").trim();
    }

    /** A one-line summary for logs/tests, e.g. "description=42 chars, tags=4, alt=true". */
    static String summary(SeoMetadata seo) {
        return String.format(Locale.ROOT, "description=%d chars, tags=%d, alt=%s",
                seo.hasDescription() ? seo.description().length() : 0,
                seo.tags().size(),
                seo.hasImageAlt());
    }
}
