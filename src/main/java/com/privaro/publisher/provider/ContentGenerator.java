package com.privaro.publisher.provider;

import java.io.IOException;

/** The contract for generating article content. */
public interface ContentGenerator extends KeyedProvider {

    /** Stable, unique id under which this provider is registered and persisted in settings. */
    String id();

    /** Human-readable name shown in the UI. */
    String displayName();

    /** Whether the provider's API key/credentials are configured and usable. */
    boolean isConfigured();

    /** Generates a full article about the given topic in the target language. */
    String generateArticle(String topic, String targetLanguage) throws IOException;

    /**
     * Completes an arbitrary prompt and returns the model's raw text.
     *
     * <p>The default throws, so a provider that cannot complete a plain prompt says so instead of
     * returning null.
     */
    default String complete(String prompt) throws IOException {
        // Unchecked, so it passes through callers that catch only IOException.
        throw new UnsupportedOperationException(id() + " does not support free-form completion");
    }
}
