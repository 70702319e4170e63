package com.privaro.publisher.provider;

import com.privaro.publisher.model.ArticleContent;
import com.privaro.publisher.model.PublishPlatform;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.service.WordPressService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

/**
 * WordPress adapter for the {@link Publisher} contract. Wraps {@link WordPressService} and adds
 * featured-image handling plus cached category and tag lookups.
 */
@Log4j2
public class WordPressPublisher implements Publisher {

    private final WordPressService wordPressService = new WordPressService();

    /** "targetId categoryName" → id, so a batch with many posts per category looks it up once. */
    private final Map<String, Integer> categoryIds = new ConcurrentHashMap<>();

    /** Same idea for "targetId tagName" — a tag shared by several posts is resolved once. */
    private final Map<String, Integer> tagIds = new ConcurrentHashMap<>();

    @Override
    public PublishPlatform platform() {
        return PublishPlatform.WORDPRESS;
    }

    @Override
    public PublishedPost publish(PublishTarget target, ArticleContent article, String category, boolean draft)
            throws IOException {

        // The image is uploaded before the post is created so its id can go into the post options.
        Integer featuredMediaId = featuredMediaId(target, article);

        // The full content is used only when no featured image was set and the image is not a
        // data: URI; otherwise the body alone is published.
        boolean embeddedImage = article.imageUrl() != null && article.imageUrl().startsWith("data:");
        String content = featuredMediaId == null && !embeddedImage
                ? article.contentHtml()
                : article.bodyHtml();

        // article.seo() and its tag list must not be null. The category and tag lookups never
        // throw an IOException, so only createPost can fail the publish.
        WordPressService.PostOptions options = new WordPressService.PostOptions(
                categoryId(target, category), featuredMediaId, draft,
                article.seo().description(), tagIds(target, article.seo().tags()));

        String postUrl = wordPressService.createPost(
                target.getUrl(), target.getWpUsername(), target.getWpApplicationPassword(),
                article.publishTitle(), content, article.customSlug(), options);
        return new PublishedPost(postUrl, postUrl);
    }

    /**
     * Uploads the article image to the target's media library and returns its attachment id, so the
     * caller can use it as the post's featured image. Returns {@code null} when there is no image
     * URL or the upload fails — both are non-fatal, the post publishes without a featured image.
     */
    private Integer featuredMediaId(PublishTarget target, ArticleContent article) {
        if (article.imageUrl() == null || article.imageUrl().isBlank()) {
            return null;
        }
        int mediaId;
        try {
            mediaId = wordPressService.uploadMedia(target.getUrl(), target.getWpUsername(),
                    target.getWpApplicationPassword(), article.imageUrl(), article.publishTitle());
        } catch (IOException e) {
            log.warn("Could not upload the header image to {}; keeping it inside the article body: {}",
                    target.getName(), e.getMessage());
            // A null id makes publish() use contentHtml(), unless the image is a data: URI.
            return null;
        }
        // Set the image's alt text explicitly; a failure here does not stop the publish.
        try {
            wordPressService.setMediaAltText(target.getUrl(), target.getWpUsername(),
                    target.getWpApplicationPassword(), mediaId, article.imageAlt());
        } catch (IOException e) {
            log.warn("Could not set the image alt text on {}: {}", target.getName(), e.getMessage());
        }
        // The id is returned even when setting the alt text failed, because the upload itself
        // succeeded.
        return mediaId;
    }

    /**
     * Resolves tag names to real tag ids, creating the ones the site does not have yet. Best-effort
     * like the category: a tag that cannot be resolved is skipped and the post publishes without it.
     */
    private List<Integer> tagIds(PublishTarget target, List<String> tags) {
        List<Integer> ids = new ArrayList<>();
        // Duplicate tags in the list add the same id twice. A tag that fails is not cached and is
        // tried again by the next post.
        for (String tag : tags) {
            // The key is the target id plus the trimmed, lower-cased name, so "News " and "news"
            // share one entry per target while the service still receives the name as given.
            String key = target.getId() + " " + tag.trim().toLowerCase(Locale.ROOT);
            Integer cached = tagIds.get(key);
            if (cached != null) {
                ids.add(cached);
                continue;
            }
            try {
                int id = wordPressService.findOrCreateTagId(target.getUrl(), target.getWpUsername(),
                        target.getWpApplicationPassword(), tag);
                tagIds.put(key, id);
                ids.add(id);
            } catch (IOException e) {
                log.warn("Could not resolve the WordPress tag '{}' on {}; skipping it: {}",
                        tag, target.getName(), e.getMessage());
            }
        }
        return ids;
    }

    /**
     * Resolves the human-readable category name to an ID, creating it on the fly when it does not
     * exist yet. Cached per target for the lifetime of the publisher. A failed lookup is not
     * cached, so a transient error is retried by the next post; the category is simply skipped and
     * the post publishes without a category instead of failing.
     */
    private Integer categoryId(PublishTarget target, String category) {
        if (category == null || category.isBlank()) {
            return null;
        }
        // Same key scheme as the tag cache, so names differing only in case or surrounding spaces
        // resolve once per target.
        String key = target.getId() + " " + category.trim().toLowerCase(Locale.ROOT);
        Integer cached = categoryIds.get(key);
        if (cached != null) {
            return cached;
        }
        try {
            int id = wordPressService.findOrCreateCategoryId(target.getUrl(), target.getWpUsername(),
                    target.getWpApplicationPassword(), category);
            categoryIds.put(key, id);
            return id;
        } catch (IOException e) {
            log.warn("Could not resolve the WordPress category '{}' on {}; publishing without it: {}",
                    category, target.getName(), e.getMessage());
            return null;
        }
    }
}
