package com.privaro.publisher.service;

import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.model.WordPressSite;

/**
 * Resolves a publish target id to a full {@link PublishTarget} (kind + display
 * name). A post is routed to WordPress only when its id matches a configured
 * {@link WordPressSite}; any other id is treated as a Blogger blog id.
 */
public final class PublishTargetResolver {

    private PublishTargetResolver() {
    }

    public static PublishTarget resolve(String targetId, String targetName) {
        // The WordPress lookup comes first. Any id that matches no configured site, including an
        // unknown one, becomes a Blogger target. targetName is used only for Blogger; a WordPress
        // target takes its data from the site.
        WordPressSite wpSite = WordPressSiteService.getInstance().getSiteById(targetId);
        if (wpSite != null) {
            return PublishTarget.ofWordPress(wpSite);
        }
        return PublishTarget.ofBlogger(targetId, targetName, null);
    }
}
