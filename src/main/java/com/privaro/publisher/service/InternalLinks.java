package com.privaro.publisher.service;

import com.privaro.publisher.model.PublishLog;
import com.privaro.publisher.model.PublishTarget;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Appends a "Read also" section linking to earlier articles published to the same blog.
 *
 * <p>Relevance is simple keyword overlap on titles; every link points at something that was actually
 * published.
 */
public final class InternalLinks {

    private static final Logger log = LogManager.getLogger(InternalLinks.class);

    static final int MAX_LINKS = 3;

    private static final int MIN_TOKEN_LENGTH = 3;

    /**
     * Words that appear in nearly every title and therefore carry no signal. Without this, two articles
     * sharing "أفضل" or "كيفية" would be called related when they are nothing of the kind.
     */
    private static final Set<String> STOP_WORDS = Set.of(
            "في", "من", "على", "إلى", "الى", "عن", "مع", "كيف", "كيفية", "طريقة", "طرق",
            "ما", "هو", "هي", "أفضل", "افضل", "أهم", "اهم", "دليل", "نصائح", "شامل", "الشامل",
            "كامل", "الكامل", "لماذا", "متى", "أين", "هل", "بين", "عند", "كل", "لكل",
            "خطوة", "بخطوة", "مقال", "جديد", "سنة", "عام",
            "the", "and", "for", "with", "how", "what", "why", "when", "where", "your", "you",
            "are", "best", "top", "guide", "complete", "ultimate", "tips", "ways", "step",
            "from", "into", "about", "this", "that", "new", "year", "beginners");

    record Candidate(String title, String url, LocalDateTime publishedAt) {
    }

    private InternalLinks() {
    }

    /**
     * Returns {@code bodyHtml} with a related-articles section appended. Never throws: on any trouble
     * the body is returned unchanged.
     *
     * @param target   the blog the article is going to – links must stay within one site
     * @param language {@code "english"} for English; anything else is treated as Arabic. Links are not
     *                 mixed across languages
     */
    public static String addTo(String bodyHtml, String originalTitle, String contentTitle,
                               PublishTarget target, String language) {
        if (target == null) return bodyHtml;
        try {
            boolean english = "english".equalsIgnoreCase(language);
            List<Candidate> related = pickRelated(contentTitle,
                    candidates(PublishLogService.getInstance().getAllLogs(),
                            target.getId(), originalTitle, english),
                    MAX_LINKS);
            if (related.isEmpty()) return bodyHtml;

            log.debug("Linking '{}' to {} related article(s)", contentTitle, related.size());
            return appendSection(bodyHtml, related, english);
        } catch (Exception e) {
            log.warn("Could not add internal links to '{}': {}", contentTitle, e.getMessage());
            return bodyHtml;
        }
    }

    // ------------------------------------------------------------------ selection

    /** Earlier, successful, live articles on the same blog, in the same language, excluding this one. */
    static List<Candidate> candidates(List<PublishLog> logs, String targetId,
                                      String excludeTitle, boolean english) {
        String excluded = normalise(excludeTitle);
        // Key by URL so each published article counts once.
        Map<String, Candidate> byUrl = new LinkedHashMap<>();
        for (PublishLog entry : logs) {
            if (!entry.isSuccess() || entry.isDraft() || entry.getPostUrl() == null
                    || entry.getPostUrl().isBlank() || entry.getTitle() == null) {
                continue;
            }
            if (!targetId.equals(entry.getBlogId())) continue;         // stay on one site
            if (normalise(entry.getTitle()).equals(excluded)) continue; // not itself
            if (isEnglish(entry.getTitle()) != english) continue;       // not a language mix
            byUrl.putIfAbsent(entry.getPostUrl(),
                    new Candidate(entry.getTitle().trim(), entry.getPostUrl(), entry.getPublishDate()));
        }
        return new ArrayList<>(byUrl.values());
    }

    /**
     * Ranks candidates by how many meaningful title words they share with {@code title}. Ties go to the
     * newer article, then keep their original order.
     */
    static List<Candidate> pickRelated(String title, List<Candidate> candidates, int max) {
        Set<String> words = tokens(title);
        if (words.isEmpty()) return List.of();

        record Scored(Candidate candidate, int score) {}
        return candidates.stream()
                .map(candidate -> {
                    Set<String> shared = new HashSet<>(tokens(candidate.title()));
                    shared.retainAll(words);
                    return new Scored(candidate, shared.size());
                })
                .filter(scored -> scored.score() > 0)
                .sorted(Comparator.comparingInt(Scored::score).reversed()
                        .thenComparing(scored -> scored.candidate().publishedAt(),
                                Comparator.nullsLast(Comparator.<LocalDateTime>reverseOrder())))
                .limit(max)
                .map(Scored::candidate)
                .toList();
    }

    // ------------------------------------------------------------------ html

    static String appendSection(String bodyHtml, List<Candidate> links, boolean english) {
        var section = new StringBuilder("\n<h3>")
                .append(english ? "Read also" : "اقرأ أيضًا")
                .append("</h3>\n<ul>\n");
        for (Candidate link : links) {
            section.append("<li><a href=\"").append(escape(link.url())).append("\">")
                    .append(escape(link.title())).append("</a></li>\n");
        }
        section.append("</ul>");
        return bodyHtml + section;
    }

    // ------------------------------------------------------------------ text

    /**
     * Meaningful words of a title: lowercased, split on anything that is not a letter or digit, with
     * short words, stop words and common Arabic prefixes removed.
     */
    static Set<String> tokens(String text) {
        Set<String> result = new HashSet<>();
        if (text == null) return result;
        for (String raw : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            String word = raw;
            if (STOP_WORDS.contains(word)) continue;
            // Strip the most common Arabic conjunction/article prefixes so "والمال" matches "المال".
            for (String prefix : new String[]{"وال", "بال", "لل", "ال"}) {
                if (word.startsWith(prefix) && word.length() - prefix.length() >= MIN_TOKEN_LENGTH) {
                    word = word.substring(prefix.length());
                    break;
                }
            }
            if (word.length() >= MIN_TOKEN_LENGTH && !STOP_WORDS.contains(word)) {
                result.add(word);
                if (word.startsWith("و") && word.length() - 1 >= MIN_TOKEN_LENGTH) {
                    result.add(word.substring(1));
                }
            }
        }
        return result;
    }

    /** True when {@code text} has more Latin than Arabic letters. Ties count as Arabic. */
    static boolean isEnglish(String text) {
        int latin = 0;
        int arabic = 0;
        for (char c : text.toCharArray()) {
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') latin++;
            else if (c >= 0x0600 && c <= 0x06FF) arabic++;
        }
        return latin > arabic;
    }

    private static String normalise(String title) {
        return title == null ? "" : title.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }
}
