package com.privaro.publisher.provider;

import java.io.IOException;
import java.util.Set;

/** The contract for supplying a header image for an article. */
public interface ImageProvider extends KeyedProvider {

    /** Stable, unique id under which this provider is registered and persisted in settings. */
    String id();

    /** Human-readable name shown in the UI. */
    String displayName();

    /** Whether the provider's API key/credentials are configured and usable. */
    boolean isConfigured();

    /** Returns a reference (URL or local path) to an image that fits the given article. */
    String imageForArticle(String articleTitle) throws IOException;

    /**
     * Like {@link #imageForArticle(String)} but also offers the image references to avoid. The
     * default ignores the list.
     */
    default String imageForArticle(String articleTitle, Set<String> avoid)
            throws IOException {
        // The avoid set is dropped, so an image may repeat; a provider that honours the list must
        // override this overload.
        return imageForArticle(articleTitle);
    }

    /**
     * {@code true} when {@link #imageForArticle} returns a URL the server can publish as-is, and
     * {@code false} when it returns a local file that must be uploaded to the platform first.
     */
    default boolean returnsHostedUrl() {
        // A provider that returns local files must override this, as OpenAIImageProvider does, or
        // its files would be published as if they were URLs.
        return true;
    }
}
