/*
 * Turns a title into a published post: it resolves the target's effective settings, translates the
 * title to English when a setting needs it, generates and quality-checks the article, builds SEO
 * metadata, optionally inserts internal links, fetches an image, derives a slug and hands the
 * resulting ArticleContent to the target platform's publisher. The optional progress callback
 * receives stages in declaration order, with TRANSLATING skipped when no English title is needed.
 * publishArticle catches every Exception and returns a failure log instead, and it records each
 * outcome through PublishLogService. A successful log is stored first and then updated with the
 * social-sharing result.
 */
package com.privaro.publisher.service;

import com.privaro.publisher.model.ArticleContent;
import com.privaro.publisher.model.EffectiveSettings;
import com.privaro.publisher.model.PublishLog;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.model.SeoMetadata;
import com.privaro.publisher.provider.ProviderRegistry;
import com.privaro.publisher.provider.Publisher;

import java.io.IOException;
import java.util.function.Consumer;

import lombok.extern.log4j.Log4j2;

/**
 * Supplies the static log field used throughout.
 */
@Log4j2
public class ArticlePublishingService {

    public enum Stage {
        TRANSLATING,         //  if English is used for the title, the content or the slug
        GENERATING_CONTENT,  //  Generating article content and SEO metadata
        FETCHING_IMAGE,      //  Fetching the article image
        PUBLISHING           //  Publishing to the platform
    }

    @FunctionalInterface
    interface ArticleSource {
        String generate() throws IOException;
    }

    /**
     * Only static methods are used, so no instances are created.
     */
    private ArticlePublishingService() {}

    public static ArticleContent generateContent(String title, PublishTarget target,
                Consumer<Stage> progress) throws IOException {
        return generateContent(title, target, progress, new TranslationService());
    }

    public static ArticleContent generateContent(String title, PublishTarget target,
            Consumer<Stage> progress, TranslationService translationService) throws IOException {
        EffectiveSettings settings = PublishingProfileService.getInstance().resolve(target);
        // A null provider in the settings makes AIService follow the configured provider.
        AIService aiService = new AIService(settings.aiProvider());
        ImageService imageService = new ImageService(settings.imageProvider());

        String language = settings.contentLanguage();
        String titleLanguage = settings.titleLanguage();
        String slugType = settings.slugType();

        String englishTitle = null;
        // Unlike ArticlePrompt, these comparisons are case-sensitive; any one of the three
        // settings being exactly "english" triggers translation.
        boolean needsEnglishTitle = "english".equals(titleLanguage)
                || "english".equals(language)
                || "english".equals(slugType);
        if (needsEnglishTitle) {
            if (progress != null) progress.accept(Stage.TRANSLATING);
            englishTitle = translateTitleToEnglish(translationService, title);
            if (englishTitle == null) {
                log.warn("Falling back to the original title for: {}", title);
            }
        }
        // The two titles are chosen independently: with titleLanguage "english" and language
        // "arabic", the English title is displayed while the article is written from the original
        // title.
        String displayTitle = ("english".equals(titleLanguage) && englishTitle != null)
                ? englishTitle : title;
        String contentTitle = ("english".equals(language) && englishTitle != null)
                ? englishTitle : title;

        if (progress != null) progress.accept(Stage.GENERATING_CONTENT);
        log.debug("Generating content for: {}", contentTitle);
        ConfigService config = ConfigService.getInstance();
        // Length and the quality-check flag come from the global config, not the resolved target
        // settings; the lambda lets the generation run a second time on rejection.
        String content = generateCheckedArticle(() -> aiService.generateArticle(contentTitle, language),
                config.getArticleLength(), config.isQualityCheckEnabled());
        // SEO metadata is derived from the article before internal links are inserted.
        SeoMetadata seo = aiService.generateSeo(displayTitle, content, language);
        if (config.isInternalLinksEnabled()) {
            content = InternalLinks.addTo(content, title, contentTitle, target, language);
        }
        log.debug("SEO for '{}': {}", displayTitle, SeoService.summary(seo));

        if (progress != null) progress.accept(Stage.FETCHING_IMAGE);
        // The English title is preferred for the image search whenever translation succeeded, even
        // if it was requested only for the slug.
        String imageQuery = (englishTitle != null) ? englishTitle : title;
        log.debug("Fetching image for: {}", imageQuery);
        String imageUrl = imageService.getImageForArticle(imageQuery, target);

        String wrappedContent = "<div>" + content + "</div>";

        // Compute customSlug separately from title and content language
        String customSlug = null;
        // "custom" always slugs the original title; "english" uses the English title or falls back
        // to the original; any other slug type leaves customSlug null.
        if ("custom".equals(slugType)) {
            customSlug = BloggerService.generateSlugFromTitle(title);
        } else if ("english".equals(slugType)) {
            customSlug = (englishTitle != null)
                    ? BloggerService.generateEnglishSlug(englishTitle)
                    : BloggerService.generateSlugFromTitle(title);
        }

        return new ArticleContent(title, displayTitle, wrappedContent, imageUrl, customSlug, seo);
    }

    /**
     * Generates an article and, when checking is enabled, regenerates it once if the quality
     * check rejects it; a second rejection is thrown.
     */
    static String generateCheckedArticle(ArticleSource source, String length, boolean check) throws IOException {
        // An IOException from the first generation propagates without retry.
        String content = source.generate();
        if (!check) {
            return content;
        }
        String problem = ArticleQualityCheck.problem(content, length);
        if (problem == null) {
            return content;
        }
        log.warn("Generated article rejected ({}); regenerating once.", problem);
        // At most two generations happen; require throws an IOException carrying the reason if the
        // second attempt also fails the check.
        content = source.generate();
        ArticleQualityCheck.require(content, length);
        return content;
    }

    public static PublishLog publishArticle(String title, PublishTarget target, String category,
                                            Consumer<Stage> progress) {
        return publishArticle(title, target, category, progress, new TranslationService());
    }

    public static PublishLog publishArticle(String title, PublishTarget target, String category,
                    Consumer<Stage> progress, TranslationService translationService) {
        try {
            // Generation errors, including a rejected quality check, fall through to the catch
            // below and become a failure log.
            ArticleContent article = generateContent(title, target, progress, translationService);

            // Settings are resolved a second time here to read the draft flag and to pass on to
            // sharing.
            EffectiveSettings settings = PublishingProfileService.getInstance().resolve(target);
            boolean draft = settings.draft();

            if (progress != null) progress.accept(Stage.PUBLISHING);
            log.debug("Publishing article{}: {}", draft ? " as draft" : "", article.publishTitle());
            Publisher.PublishedPost posted = ProviderRegistry.publisher(target.getPlatform())
                    .publish(target, article, category, draft);

            log.info("✅ Article {} successfully: {} (ID: {})",
                    draft ? "saved as draft" : "published", title, posted.postId());
            PublishLog successLog = PublishLog.success(
                    title, target.getName(), target.getId(),
                    posted.postId(), posted.postUrl(), category);
            successLog.setDraft(draft);
            successLog.setImageUrl(UsedImages.loggable(article.imageUrl()));
            // The success entry is stored before sharing so the publication stays recorded even if
            // sharing fails; sharing then updates this stored entry.
            PublishLogService.getInstance().addLog(successLog);
            shareAfterPublish(successLog, article, settings);
            return successLog;

        } catch (Exception e) {
            log.error("❌ Failed to publish article: {}", title, e);
            PublishLog failureLog = PublishLog.failure(
                    title, target.getName(), target.getId(),
                    category, e.getMessage());
            PublishLogService.getInstance().addLog(failureLog);
            return failureLog;
        }
    }

    /**
     * Shares a just-published post to the configured social channels, recording the result on the
     * log. A runtime failure while sharing is logged but never fails the publication itself.
     */
    static void shareAfterPublish(PublishLog successLog, ArticleContent article,
            EffectiveSettings settings) {
        try {
            SocialSharing.Outcome outcome = SocialSharing.shareAll(
                    article, successLog.getPostUrl(), successLog.isDraft(), settings);
            // When nothing was attempted, the stored log is left untouched.
            if (!outcome.attempted()) {
                return;
            }
            // An empty list of channels is stored as null.
            successLog.setSharedTo(outcome.sharedTo().isEmpty() ? null : outcome.sharedTo());
            successLog.setShareError(outcome.error());
            PublishLogService.getInstance().updateSharing(successLog);
        } catch (RuntimeException e) {
            log.warn("Social sharing failed for '{}': {}", successLog.getTitle(), e.getMessage());
        }
    }

    /**
     * Translates the title to English for the English title, content, slug and image search.
     * Returns null when translation yields nothing usable, so callers can fall back to the original.
     */
    private static String translateTitleToEnglish(TranslationService translationService, String title) {
        try {
            String translated = translationService.translateToEnglish(title);
            if (translated == null || translated.isBlank()) {
                log.warn("Title translation returned an empty result for: {}", title);
                return null;
            }
            // Quotes are stripped after trimming; a result like "\"\"" becomes empty and is
            // reported below as quote-only.
            translated = stripSurroundingQuotes(translated.trim());
            if (!translated.isBlank()) {
                return translated;
            }
            log.warn("Title translation contained only quotes for: {}", title);
            return null;
        } catch (Exception ex) {
            log.warn("Title translation failed for '{}': {}", title, ex.getMessage());
            return null;
        }
    }

    /**
     * Repeatedly removes a matching pair of surrounding quotation marks, so a translation returned
     * as {@code "\u201Chello\u201D"} or {@code '"Hello World"'} still resolves to a clean title.
     */
    private static String stripSurroundingQuotes(String text) {
        String result = text;
        while (result.length() >= 2) {
            char first = result.charAt(0);
            char last = result.charAt(result.length() - 1);
            // ASCII and curly marks may be mixed, so “Hi" loses both marks, but a double quote
            // paired with a single quote, as in "Hi', leaves the text unchanged.
            boolean matchedPair = (first == '"' || first == '\u201C') && (last == '"' || last == '\u201D')
                    || (first == '\'' || first == '\u2018') && (last == '\'' || last == '\u2019');
            if (!matchedPair) {
                break;
            }
            result = result.substring(1, result.length() - 1).trim();
        }
        return result;
    }
}
