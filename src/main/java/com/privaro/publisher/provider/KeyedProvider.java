package com.privaro.publisher.provider;

import com.privaro.publisher.service.KeyCheck;

/** What a provider has to say about an API key it uses. */
public interface KeyedProvider {

    /** Stable id under which this provider is registered. */
    String id();

    /** Human-readable name for messages aimed at the user. */
    String displayName();

    /** The setting that holds this provider's key, or {@code null} when it needs none. */
    default String apiKeySetting() {
        // Null means the provider needs no key; the content generators return a setting name.
        return null;
    }

    /** The page where a key for this provider can be obtained, or {@code null} when there is none. */
    default String apiKeyPage() {
        return null;
    }

    /**
     * Checks a key against the service.
     *
     * <p>The default answers "unsupported" for providers that cannot check a key.
     */
    default KeyCheck.Result checkKey(String apiKey) {
        // Providers without a check return a result instead of throwing, so callers can treat
        // every provider alike.
        return KeyCheck.Result.unsupported();
    }
}
