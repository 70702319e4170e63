package com.privaro.publisher.provider;

import com.privaro.publisher.model.EffectiveSettings;

import java.io.IOException;

/** A network a finished post can be announced to. */
public interface SocialSharer {

    /** Stable id under which this sharer is registered. */
    String id();

    /** Human-readable name for the UI and the log. */
    String displayName();

    /** Whether this sharer has the credentials it needs to post. */
    boolean isConfigured();

    /** Where to send, or {@code null} when there is nowhere configured. */
    String destination(EffectiveSettings settings);

    /**
     * Announces the post and returns a locator for what was sent.
     *
     * @throws IOException when the platform rejects the share or the request fails
     */
    String share(SharedPost post, String destination) throws IOException;

    /** Everything an announcement draws on; the image arrives as a URL. */
    record SharedPost(String title, String description, String url, String imageUrl) {}
}
