/*
 * Builds the article-generation prompt as a system text of writing rules and a one-line user
 * request naming the title, each in English or Arabic. English is chosen only when the language
 * equals "english" ignoring case; any other value, null included, gives the Arabic wording. A
 * length name is mapped to a word target for the prompt and an output-token ceiling through one
 * shared normalization, and null or unknown names fall back to the medium values. An FAQ rule and
 * the site owner's extra instructions are appended only when the options ask for them.
 */
package com.privaro.publisher.service;

import java.util.Locale;

/**
 * Builds the article-writing prompt as a system part and a user part.
 */
public record ArticlePrompt(String system, String user) {

    /**
     * Output preferences, defaulting to the stored {@link ConfigService} values.
     */
    public record Options(String length, boolean includeFaq, String instructions) {
        public static Options fromConfig() {
            // Reads the stored values at call time, so each prompt built through the one-argument
            // overload reflects the current settings.
            ConfigService config = ConfigService.getInstance();
            return new Options(config.getArticleLength(), config.isArticleFaq(),
                    config.getArticleInstructions());
        }
    }

    public static ArticlePrompt forArticle(String title, String language) {
        return forArticle(title, language, Options.fromConfig());
    }

    public static ArticlePrompt forArticle(String title, String language, Options options) {
        // "english".equalsIgnoreCase(null) is false, so a null language selects Arabic.
        boolean english = "english".equalsIgnoreCase(language);
        int words = wordCount(options.length());
        // Null becomes empty and surrounding whitespace is trimmed, so whitespace-only
        // instructions are skipped by the isEmpty check below.
        String extra = options.instructions() == null ? "" : options.instructions().trim();

        StringBuilder system = new StringBuilder();
        if (english) {
            system.append("You are a professional SEO content writer who writes original, "
                    + "genuinely useful blog articles.\n")
                    .append("Rules:\n")
                    .append("- Write in natural, fluent English for human readers, not for search engines.\n")
                    .append("- Target about ").append(words).append(" words.\n")
                    .append("- Open with a short introduction that states what the reader will gain, without repeating the title.\n")
                    .append("- Use <h2> for main sections and <h3> for subsections, <p> for paragraphs, <ul>/<ol> for lists, <strong> for key terms.\n")
                    .append("- Give concrete, practical details and examples; avoid filler and generic statements.\n")
                    .append("- End with a short conclusion.\n");
            // Added as a rule before the closing HTML-only rule so the FAQ lands before the
            // conclusion the model is told to end with.
            if (options.includeFaq()) {
                system.append("- Before the conclusion, add a section <h2>Frequently Asked Questions</h2> with 3 to 5 questions, each as <h3> followed by a <p> answer.\n");
            }
            // The final rule has no trailing newline; any extra instructions are separated from it
            // by the blank line added below.
            system.append("- Output HTML only: no <html>, <head>, <body> or <h1> tags, no markdown, no code fences, and no text before or after the article.");
        } else {
            system.append("أنت كاتب محتوى عربي محترف متخصص في SEO، تكتب مقالات أصلية ومفيدة فعلًا للقارئ.\n")
                    .append("القواعد:\n")
                    .append("- اكتب بعربية فصحى سلسة وطبيعية موجّهة للقارئ لا لمحركات البحث.\n")
                    .append("- الطول المستهدف حوالي ").append(words).append(" كلمة.\n")
                    .append("- ابدأ بمقدمة قصيرة توضح ما سيستفيده القارئ، دون تكرار العنوان.\n")
                    .append("- استخدم <h2> للأقسام الرئيسية و<h3> للأقسام الفرعية، و<p> للفقرات، "
                            + "و<ul>/<ol> للقوائم، و<strong> للمصطلحات المهمة.\n")
                    .append("- قدّم تفاصيل وأمثلة عملية محددة، وتجنب الحشو والعبارات العامة.\n")
                    .append("- اختتم بخاتمة قصيرة.\n");
            if (options.includeFaq()) {
                system.append("- قبل الخاتمة أضف قسم <h2>الأسئلة الشائعة</h2> فيه من 3 إلى 5 أسئلة، "
                        + "كل سؤال في <h3> تليه إجابته في <p>.\n");
            }
            system.append("- أرجع HTML فقط: بدون وسوم <html> أو <head> أو <body> أو <h1>، "
                    + "وبدون Markdown أو ```، وبدون أي نص قبل المقال أو بعده.");
        }
        // Owner instructions follow every built-in rule, under a header in the same language as
        // the rules.
        if (!extra.isEmpty()) {
            system.append(english
                    ? "\n\nAdditional instructions from the site owner:\n"
                    : "\n\nتعليمات إضافية من صاحب الموقع:\n").append(extra);
        }

        // The title is concatenated as given; Java string concatenation turns a null title into
        // the text "null".
        String user = english
                ? "Write the article titled: " + title
                : "اكتب المقال بعنوان: " + title;
        return new ArticlePrompt(system.toString(), user);
    }

    /**
     * An output-token ceiling for the requested article length.
     */
    public static int maxOutputTokens(String length) {
        // For example " Long " normalizes to "long" and yields 24000 tokens, while "medium", an
        // unknown name or null yields 16000.
        return switch (normalizedLength(length)) {
            case "short" -> 8_000;
            case "long" -> 24_000;
            default -> 16_000;
        };
    }

    /**
     * Package-private because ArticleQualityCheck derives its minimum length from it: "short"
     * gives 600 words, so an article under 300 words is rejected.
     */
    static int wordCount(String length) {
        return switch (normalizedLength(length)) {
            case "short" -> 600;
            case "long" -> 2_000;
            default -> 1_200;
        };
    }

    private static String normalizedLength(String length) {
        // Trimming and Locale.ROOT lowercasing make " SHORT" match "short" regardless of the
        // default locale; null is treated as "medium".
        return length == null ? "medium" : length.trim().toLowerCase(Locale.ROOT);
    }

    /** The full prompt as a single string. */
    public String combined() {
        // Joins the two parts with a blank line, system text first.
        return system + "\n\n" + user;
    }
}
