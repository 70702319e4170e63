/*
 * Publishes an article to a Blogger blog through BloggerService and reports the new post's id and
 * URL. A draft gets an editor link built from the blog and post ids. A live post first asks the
 * service for its URL and, when that lookup throws or returns blank, falls back to a path built
 * from the target's address.
 */
package com.privaro.publisher.provider;

import com.privaro.publisher.model.ArticleContent;
import com.privaro.publisher.model.PublishPlatform;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.service.BloggerService;

import java.io.IOException;
import java.util.List;

import lombok.extern.log4j.Log4j2;

/** {@link Publisher} adapter for Google Blogger. */
@Log4j2
public class BloggerPublisher implements Publisher {

    @Override
    public PublishPlatform platform() {
        return PublishPlatform.BLOGGER;
    }

    @Override
    public PublishedPost publish(
            PublishTarget target, ArticleContent article, String category, boolean draft)
            throws IOException {
        // A null category sends null labels rather than an empty list, and a present one becomes
        // the only label.
        List<String> labels = category != null ? List.of(category) : null;
        String postId =
                BloggerService.getInstance()
                        .publishPost(
                                target.getId(),
                                article.publishTitle(),
                                article.contentHtml(),
                                labels,
                                draft,
                                article.customSlug());
        String url = draft ? editorUrl(target.getId(), postId) : resolveUrl(target, postId);
        return new PublishedPost(postId, url);
    }

    /** A draft has no public URL, so point at the blog's post editor for that exact draft. */
    static String editorUrl(String blogId, String postId) {
        return "https://www.blogger.com/blog/post/edit/" + blogId + "/" + postId;
    }

    private static String resolveUrl(PublishTarget target, String postId) {
        try {
            String url = BloggerService.getInstance().getPostUrl(target.getId(), postId);
            // A blank URL counts as no answer, so the built URL below is used instead.
            if (url != null && !url.isBlank()) return url;
        } catch (Exception e) {
            log.debug(
                    "Could not fetch the post URL for {}, building one instead: {}",
                    postId,
                    e.getMessage());
        }
        // Reached when the lookup fails or returns nothing: build a URL from the blog's address.
        String blogUrl = target.getUrl();
        // With no blog address either, the URL is null, which PublishedPost allows.
        if (blogUrl == null || blogUrl.isBlank()) return null;
        return String.format(
                "https://%s/p/%s.html", blogUrl.replaceFirst("https?://", ""), postId);
    }
}
