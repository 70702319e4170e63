package com.privaro.publisher.service;

import com.privaro.publisher.model.ArticleContent;
import com.privaro.publisher.model.EffectiveSettings;
import com.privaro.publisher.provider.ProviderRegistry;
import com.privaro.publisher.provider.SocialSharer;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.log4j.Log4j2;

/**
 * Fires an article at one social destination per registered
 * {@link SocialSharer} after it is published. Config-driven like the writers: a
 * destination is skipped silently when the blog has none set for it, and a
 * destination without a token is recorded as an error. A failed share is
 * recorded, not raised, so it does not undo a publish.
 */
@Log4j2
public final class SocialSharing {

    /** The result of sharing one article, for the wizard's summary. */
    public record Outcome(List<String> sharedTo, String error) {
        public Outcome {
            // The copy keeps the record immutable after construction; List.copyOf rejects a null
            // list or null element with a NullPointerException.
            sharedTo = List.copyOf(sharedTo);
        }

        static Outcome none() {
            return new Outcome(List.of(), null);
        }

        /** Whether a share was attempted at all (it may still have failed). */
        public boolean attempted() {
            // False only when nothing was shared and no error was recorded, as with none(); a
            // share that failed still counts as attempted.
            return !sharedTo.isEmpty() || error != null;
        }
    }

    private SocialSharing() {
    }

    /**
     * Shares the article to every sharer the blog is configured for. A draft,
     * a non-public link, or a blog with no configuration is a no-op returning
     * {@link Outcome#none()}.
     */
    public static Outcome shareAll(
            ArticleContent article, String postUrl, boolean draft, EffectiveSettings settings) {
        // Checked before any sharer is consulted, so a draft is never shared even when it has a
        // public link.
        if (draft || !isPublicUrl(postUrl) || settings == null) {
            return Outcome.none();
        }
        var post = postFor(article, postUrl);
        List<String> shared = new ArrayList<>();
        List<String> errors = new ArrayList<>();

        // Each sharer is handled on its own: a failure in one is recorded and the loop moves on to
        // the next.
        for (SocialSharer sharer : ProviderRegistry.socialSharers()) {
            String destination;
            try {
                destination = sharer.destination(settings);
            } catch (RuntimeException e) {
                log.warn("Could not resolve the {} destination: {}", sharer.displayName(), e.getMessage());
                errors.add(sharer.displayName() + ": " + e.getMessage());
                continue;
            }
            // A null destination means the blog did not opt in, so it is skipped without an error,
            // unlike a missing token below.
            if (destination == null) {
                continue; // not configured for this destination
            }
            // Checked after the destination so a blog that never set this destination is not
            // reported as missing a token.
            if (!sharer.isConfigured()) {
                // A destination is set but the sharer has no token to post with.
                log.warn("Sharing to {} skipped: no token in the settings.", sharer.displayName());
                errors.add(sharer.displayName() + ": token missing in the settings");
                continue;
            }
            try {
                String link = sharer.share(post, destination);
                shared.add(sharer.displayName());
                log.info("Shared '{}' to {} ({})", post.title(), sharer.displayName(),
                        link != null ? link : destination);
            } catch (Exception e) {
                log.warn("Sharing '{}' to {} failed: {}", post.title(), sharer.displayName(), e.getMessage());
                errors.add(sharer.displayName() + ": " + e.getMessage());
            }
        }
        // Errors are joined, e.g. "A: token missing in the settings; B: timeout". A partial
        // success carries both sharedTo and an error.
        return new Outcome(shared, errors.isEmpty() ? null : String.join("; ", errors));
    }

    static SocialSharer.SharedPost postFor(ArticleContent article, String postUrl) {
        String image = article.imageUrl();
        // Only an http(s) image goes out; any other value, such as a local path, is sent as null.
        boolean hostedImage = image != null
                && (image.startsWith("https://") || image.startsWith("http://"));
        // Without an SEO description the post goes out with none rather than
        // padding it out.
        String description = article.seo().hasDescription() ? article.seo().description() : null;
        return new SocialSharer.SharedPost(
                article.publishTitle(),
                description,
                postUrl,
                hostedImage ? image : null);
    }

    /**
     * True for an http(s) address that others can fetch; a {@code blob:} or
     * {@code file:} URL can never resolve to an article.
     */
    static boolean isPublicUrl(String url) {
        return url != null && (url.startsWith("https://") || url.startsWith("http://"));
    }
}
