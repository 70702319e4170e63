/*
 * Describes one immutable publish destination that can only be built by its two factories.
 * ofBlogger takes a blog id, name and url and leaves the WordPress credentials null. ofWordPress
 * copies a WordPressSite's id, name, url, username and application password. toString builds the
 * display label from the platform.
 */
package com.privaro.publisher.model;

import lombok.Getter;

/**
 * A single publish destination (Blogger blog or WordPress site).
 */
@Getter
public class PublishTarget {

    private final String id;
    private final String name;
    private final String url;
    private final PublishPlatform platform;
    /** Credential fields are only set for {@link PublishPlatform#WORDPRESS}. */
    private final String wpUsername;
    private final String wpApplicationPassword;

    public static PublishTarget ofBlogger(String blogId, String name, String url) {
        return new PublishTarget(blogId, name, url, PublishPlatform.BLOGGER, null, null);
    }

    public static PublishTarget ofWordPress(WordPressSite site) {
        return new PublishTarget(site.getId(), site.getName(), site.getSiteUrl(),
                PublishPlatform.WORDPRESS, site.getUsername(), site.getApplicationPassword());
    }

    /**
     * Private, so each target goes through a factory and its platform always matches how the
     * credentials were filled.
     */
    private PublishTarget(String id, String name, String url, PublishPlatform platform,
            String wpUsername, String wpApplicationPassword) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.platform = platform;
        this.wpUsername = wpUsername;
        this.wpApplicationPassword = wpApplicationPassword;
    }

    @Override
    public String toString() {
        // A WordPress site named Tech shows as "Tech (WordPress)", while a Blogger blog shows just
        // its name.
        return platform == PublishPlatform.WORDPRESS ? name + " (WordPress)" : name;
    }
}
