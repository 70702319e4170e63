package com.privaro.publisher.provider;

import com.privaro.publisher.model.ArticleContent;
import com.privaro.publisher.model.PublishPlatform;
import com.privaro.publisher.model.PublishTarget;

import java.io.IOException;

/** The contract for publishing article content to a destination platform. */
public interface Publisher {

    /** The destination platform this publisher handles. */
    PublishPlatform platform();

    /**
     * Publishes the article to the target's platform, categorized under the given category name.
     *
     * @return the created post's platform-specific id and its URL
     */
    PublishedPost publish(
            PublishTarget target, ArticleContent article, String category, boolean draft)
            throws IOException;

    /**
     * The outcome of {@link #publish}.
     *
     * @param postId the post's id as the platform reports it
     * @param postUrl where the post lives, or, for a draft, where to edit it; may be {@code null}
     *     when no URL could be determined
     */
    record PublishedPost(String postId, String postUrl) {}
}
