/*
 * Holds every known content generator, image provider, publisher and social sharer in static maps,
 * which are filled with the built-in set when the class loads. Generators, image providers and
 * sharers are keyed by id and kept in registration order, while publishers are keyed by platform.
 * Lookups by id fall back to the first registered entry, lookups by platform throw when nothing
 * matches, and the list methods hand out copies.
 */
package com.privaro.publisher.provider;

import com.privaro.publisher.model.PublishPlatform;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

/**
 * The single source of truth for which content generators, image providers, publishers and social
 * sharers exist. Providers are looked up by id or by platform.
 */
@Log4j2
public final class ProviderRegistry {

    /**
     * Declared above the static block so the maps exist before registerBuiltIns fills them; moved
     * below it, they would still be null during registration.
     */
    private static final Map<String, ContentGenerator> CONTENT_GENERATORS = new LinkedHashMap<>();
    private static final Map<String, ImageProvider> IMAGE_PROVIDERS = new LinkedHashMap<>();
    private static final Map<PublishPlatform, Publisher> PUBLISHERS = new EnumMap<>(PublishPlatform.class);
    private static final Map<String, SocialSharer> SOCIAL_SHARERS = new LinkedHashMap<>();

    static {
        registerBuiltIns();
    }

    private ProviderRegistry() {}

    /**
     * The order here sets each fallback: unknown ids resolve to the first generator and the first
     * image provider registered.
     */
    private static void registerBuiltIns() {
        register(new OpenAIContentGenerator());
        register(new GeminiContentGenerator());
        register(new ClaudeContentGenerator());

        register(new UnsplashImageProvider());
        register(new OpenAIImageProvider());

        register(new BloggerPublisher());
        register(new WordPressPublisher());

        register(new TelegramSharer());
        register(new FacebookPageSharer());
    }

    /** Resets to the built-in providers, discarding any other registrations. */
    public static synchronized void resetToBuiltIns() {
        CONTENT_GENERATORS.clear();
        IMAGE_PROVIDERS.clear();
        PUBLISHERS.clear();
        SOCIAL_SHARERS.clear();
        registerBuiltIns();
    }

    public static void register(ContentGenerator generator) {
        // A second provider with the same id replaces the first but keeps the original position in
        // the LinkedHashMap's iteration order.
        CONTENT_GENERATORS.put(generator.id(), generator);
    }

    public static void register(ImageProvider provider) {
        IMAGE_PROVIDERS.put(provider.id(), provider);
    }

    public static void register(Publisher publisher) {
        PUBLISHERS.put(publisher.platform(), publisher);
    }

    public static void register(SocialSharer sharer) {
        SOCIAL_SHARERS.put(sharer.id(), sharer);
    }

    /** Every registered social network, in registration order. */
    public static Collection<SocialSharer> socialSharers() {
        // List.copyOf gives an unmodifiable snapshot, so later registrations do not show up in a
        // collection already returned.
        return List.copyOf(SOCIAL_SHARERS.values());
    }

    public static Collection<ContentGenerator> contentGenerators() {
        return List.copyOf(CONTENT_GENERATORS.values());
    }

    public static Collection<ImageProvider> imageProviders() {
        return List.copyOf(IMAGE_PROVIDERS.values());
    }

    /**
     * Returns the generator with the given id. An unknown id falls back to the first registered
     * generator rather than throwing.
     */
    public static ContentGenerator contentGenerator(String id) {
        // A null id misses the map like any unknown one, so it also gets the fallback.
        ContentGenerator generator = CONTENT_GENERATORS.get(id);
        if (generator != null) return generator;
        ContentGenerator fallback = first(CONTENT_GENERATORS);
        log.warn("Unknown content generator '{}', falling back to '{}'.", id, fallback.id());
        return fallback;
    }

    public static ImageProvider imageProvider(String id) {
        ImageProvider provider = IMAGE_PROVIDERS.get(id);
        if (provider != null) return provider;
        ImageProvider fallback = first(IMAGE_PROVIDERS);
        log.warn("Unknown image provider '{}', falling back to '{}'.", id, fallback.id());
        return fallback;
    }

    public static Publisher publisher(PublishPlatform platform) {
        Publisher publisher = PUBLISHERS.get(platform);
        if (publisher == null) {
            // Unlike the id lookups, a missing platform has no fallback and throws. EnumMap.get
            // returns null for a null platform, so a null platform throws here too.
            throw new IllegalStateException("No publisher registered for platform: " + platform);
        }
        return publisher;
    }

    private static <T> T first(Map<String, T> providers) {
        if (providers.isEmpty()) {
            throw new IllegalStateException("No providers registered.");
        }
        return providers.values().iterator().next();
    }
}
