/*
 * Sends article, SEO and title-idea requests to a content generator looked up from
 * ProviderRegistry by provider name on every call. The name is the one passed to the constructor
 * when that is non-null; otherwise it is the provider currently stored in ConfigService, so a
 * config change applies on the next call without a new instance.
 */
package com.privaro.publisher.service;

import com.privaro.publisher.model.SeoMetadata;
import com.privaro.publisher.provider.ContentGenerator;
import com.privaro.publisher.provider.ProviderRegistry;

import java.io.IOException;
import java.util.List;

/**
 * Facade over the configured {@link ContentGenerator} plus the local {@link SeoService}.
 * The active provider is read from the config on each call (or pinned explicitly).
 */
public class AIService {

    private final ConfigService configService = ConfigService.getInstance();
    /**
     * Null means no pinned provider: each call follows the provider currently set in the config.
     */
    private final String providerOverride;

    public AIService() {
        this(null);
    }

    public AIService(String provider) {
        this.providerOverride = provider;
    }

    public String generateArticle(String title) throws IOException {
        // Without a language argument, the article is requested in "arabic".
        return generateArticle(title, "arabic");
    }

    public String generateArticle(String title, String language) throws IOException {
        return generator().generateArticle(title, language);
    }

    public SeoMetadata generateSeo(String title, String bodyHtml, String language) {
        // The generator is passed only when AI-assisted SEO is enabled in the config; otherwise
        // SeoService receives null.
        return SeoService.generate(title, bodyHtml, language,
                configService.isSeoAiEnabled() ? generator() : null);
    }

    public List<String> generateTitles(String topic, int count, String language) throws IOException {
        return TitleIdeasService.generate(topic, count, language, generator());
    }

    public boolean isConfigured() {
        return generator().isConfigured();
    }

    public String getCurrentProvider() {
        return providerOverride != null ? providerOverride : configService.getAIProvider();
    }

    private ContentGenerator generator() {
        // A fresh lookup on every call, nothing cached, so the pinned-or-configured rule above is
        // applied each time.
        return ProviderRegistry.contentGenerator(getCurrentProvider());
    }
}
