package com.privaro.publisher.service;

import com.privaro.publisher.model.PublishPlatform;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.provider.ImageProvider;
import com.privaro.publisher.provider.ProviderRegistry;
import com.privaro.publisher.provider.UnsplashImageProvider;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Picks the header image for an article.
 *
 * <p>Which backend runs is a single settings switch ({@code imageProvider}); everything
 * backend-specific lives behind {@link ImageProvider}.
 */
public class ImageService {

    private static final Logger log = LogManager.getLogger(ImageService.class);

    private final ConfigService configService = ConfigService.getInstance();
    private final String providerOverride;

    public ImageService() {
        this(null);
    }

    /**
     * @param providerOverride a provider name to use instead of the configured one, or {@code null} for
     *                         the configured one.
     */
    public ImageService(String providerOverride) {
        this.providerOverride = providerOverride;
    }

    public String getImageForArticle(String articleTitle) throws IOException {
        return provider().imageForArticle(articleTitle);
    }

    /** Picks an image aimed at {@code target}, skipping ones that target already used in the queue. */
    public String getImageForArticle(String articleTitle, PublishTarget target) throws IOException {
        var provider = provider();
        // Blogger needs a hosted image URL. Fall back to Unsplash when it is configured; otherwise
        // publish without a header image.
        if (target != null && target.getPlatform() == PublishPlatform.BLOGGER
                && !provider.returnsHostedUrl()) {
            var hosted = ProviderRegistry.imageProvider(UnsplashImageProvider.ID);
            if (hosted.returnsHostedUrl() && hosted.isConfigured()) {
                log.info("Blogger cannot host {} images; using {} for '{}'.",
                        provider.displayName(), hosted.displayName(), articleTitle);
                return UsedImages.select(target,
                        avoid -> hosted.imageForArticle(articleTitle, avoid));
            }
            log.warn("Blogger cannot host {} images and no Unsplash key is set; publishing '{}' without a "
                            + "header image.",
                    provider.displayName(), articleTitle);
            return null;
        }
        return UsedImages.select(target,
                avoid -> provider.imageForArticle(articleTitle, avoid));
    }

    /** Whether the backend in use can run. */
    public boolean isConfigured() {
        return provider().isConfigured();
    }

    /** Name of the backend in use: the override if given, otherwise the one selected in settings. */
    public String getCurrentProvider() {
        return providerOverride != null ? providerOverride : configService.getImageProvider();
    }

    private ImageProvider provider() {
        return ProviderRegistry.imageProvider(getCurrentProvider());
    }
}
