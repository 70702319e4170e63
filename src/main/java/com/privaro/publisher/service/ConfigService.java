/*
 * Holds the application's settings in one in-memory Properties map that is loaded once, when the
 * singleton is created, from config.properties in the application data directory. Secrets are
 * decrypted through SecretStore as they load and protected again only in the copy written by
 * saveConfig, so callers always read and write plaintext. Typed getters add defaults,
 * allowed-value checks or environment-variable fallbacks on top of get; setters change only
 * memory, so nothing reaches disk until saveConfig is called. Setting a blank value removes the
 * key, which makes the matching getter return its default again.
 */
package com.privaro.publisher.service;

import com.privaro.publisher.provider.OpenAIContentGenerator;
import com.privaro.publisher.provider.UnsplashImageProvider;
import com.privaro.publisher.util.AppPaths;
import com.privaro.publisher.util.SecretStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

/**
 * Application configuration backed by a {@code .properties} file in the application data
 * directory. Supports environment-variable fallbacks for secrets.
 */
@Log4j2
public class ConfigService {

    // Keys
    public static final String OPENAI_API_KEY = "openai.api.key";
    public static final String GEMINI_API_KEY = "gemini.api.key";
    public static final String UNSPLASH_API_KEY = "unsplash.api.key";
    public static final String CLAUDE_API_KEY = "claude.api.key";
    public static final String AI_PROVIDER = "ai.provider";
    public static final String OPENAI_MODEL = "openai.model";
    public static final String GEMINI_MODEL = "gemini.model";
    public static final String CLAUDE_MODEL = "claude.model";
    public static final String OPENAI_IMAGE_MODEL = "openai.image.model";
    /** Quality tier for OpenAI generated images (low | medium | high). */
    public static final String OPENAI_IMAGE_QUALITY = "openai.image.quality";
    // Article-generation controls.
    public static final String ARTICLE_LENGTH = "article.length";
    public static final String ARTICLE_FAQ = "article.faq";       // true | false
    /** Extra user instructions for article generation (empty by default). */
    public static final String ARTICLE_INSTRUCTIONS = "article.instructions";
    /** Default WordPress post status: "publish" or "draft". */
    public static final String POST_STATUS = "post.status";
    /** Whether the AI SEO pass is enabled (default on). */
    public static final String SEO_AI = "seo.ai";
    /** Whether the quality check runs (default on). */
    public static final String QUALITY_CHECK = "quality.check";
    /** Whether the internal-links pass runs (default on). */
    public static final String INTERNAL_LINKS = "internal.links";
    public static final String IMAGE_PROVIDER = "image.provider";
    public static final String PUBLISH_DELAY = "publish.delay";
    public static final String SLUG_TYPE = "slug.type";      // auto, custom, english
    public static final String TITLE_LANGUAGE = "title.language";
    public static final String CONTENT_LANGUAGE = "content.language";
    public static final String SKIP_DUPLICATES = "skip.duplicates";  // true | false
    public static final String TELEGRAM_BOT_TOKEN = "telegram.bot.token";
    public static final String FACEBOOK_PAGE_TOKEN = "facebook.page.token";
    /** True once first-run setup has been completed. */
    public static final String SETUP_COMPLETED = "setup.completed";

    /**
     * Bare file name; configPath resolves it inside the data directory through AppPaths.dataFile
     * on every load and save.
     */
    private static final String CONFIG_FILE = "config.properties";

    // Default models
    public static final String DEFAULT_OPENAI_MODEL = "gpt-4.1-mini";

    public static final String DEFAULT_CLAUDE_MODEL = "claude-sonnet-5-5";
    /** Default OpenAI image model. */
    public static final String DEFAULT_OPENAI_IMAGE_MODEL = "gpt-image-1";
    /**
     * Also the fallback used by getOpenAIImageQuality when the stored tier is not one of
     * OPENAI_IMAGE_QUALITIES.
     */
    public static final String DEFAULT_OPENAI_IMAGE_QUALITY = "medium";
    /** Allowed OpenAI image quality tiers. */
    public static final Set<String> OPENAI_IMAGE_QUALITIES = Set.of("low", "medium", "high");
    /** Allowed values for {@link #POST_STATUS}. */
    public static final String POST_STATUS_PUBLISH = "publish";
    public static final String POST_STATUS_DRAFT = "draft";

    /**
     * Secret keys persisted through {@link SecretStore} rather than as plaintext. Only
     * genuine secrets belong here — model names, prompts, and the setup flag stay readable.
     */
    private static final Set<String> SECRET_KEYS = Set.of(
            OPENAI_API_KEY, GEMINI_API_KEY, UNSPLASH_API_KEY, CLAUDE_API_KEY,
            TELEGRAM_BOT_TOKEN, FACEBOOK_PAGE_TOKEN);

    /**
     * Eagerly created, so loadConfig runs during class initialization and the file is read only
     * once; later changes to the file on disk are not seen by this instance.
     */
    private static final ConfigService INSTANCE = new ConfigService();
    /**
     * Holds plaintext for every key, secrets included; saveConfig builds its own copy for writing
     * so that this map is never overwritten with protected values.
     */
    private final Properties properties = new Properties();

    private ConfigService() {
        loadConfig();
    }

    public static ConfigService getInstance() {
        return INSTANCE;
    }

    private static Path configPath() {
        return AppPaths.dataFile(CONFIG_FILE);
    }

    private void loadConfig() {
        Path configFile = configPath();
        // With no file the map stays empty, and every getter falls back to its default or
        // environment variable.
        if (Files.notExists(configFile)) {
            return;
        }
        try (InputStream in = Files.newInputStream(configFile)) {
            properties.load(in);
        } catch (IOException e) {
            log.error("Failed to load config file: {}", e.getMessage());
            // Returning here also skips the secret-decryption loop below.
            return;
        }
        // Decrypt secrets in memory so callers always see plaintext.
        for (String key : SECRET_KEYS) {
            String stored = properties.getProperty(key);
            if (stored == null) {
                continue;
            }
            // A null result is treated as a value that cannot be decrypted.
            String revealed = SecretStore.reveal(stored);
            if (revealed == null) {
                // Undecryptable — drop it so the user re-enters.
                properties.remove(key);
                log.warn("Could not decrypt '{}'; re-enter it in the settings screen.", key);
            } else {
                properties.setProperty(key, revealed);
            }
        }
    }

    /**
     * Persists the configuration atomically, encrypting secrets at rest. The in-memory copy keeps
     * plaintext; only the file on disk holds the protected value.
     */
    public void saveConfig() throws IOException {
        // Secrets are protected only in this copy, so the in-memory map keeps plaintext after a
        // save.
        Properties toStore = new Properties();
        properties.stringPropertyNames().forEach(key -> {
            String value = properties.getProperty(key);
            toStore.setProperty(key, SECRET_KEYS.contains(key) ? SecretStore.protect(value) : value);
        });

        Path target = configPath();
        // Writing to a sibling such as config.properties.tmp keeps the temporary file in the same
        // directory, which the atomic move below relies on.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            toStore.store(out, "Nova Publisher Configuration");
        }
        // Swapping the file in a single move means a failure during the write leaves the previous
        // file intact; if the file system cannot move atomically, Files.move throws and the
        // temporary file remains.
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public String get(String key) {
        return properties.getProperty(key);
    }

    /**
     * The default applies only when the key is absent, so a blank value already present in the
     * file comes back as-is rather than as the default.
     */
    public String get(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Null and whitespace-only values remove the key, so "unset" and "blank" behave the same:
     * set(SLUG_TYPE, "  ") makes getSlugType return "auto". Non-blank values are stored untrimmed.
     */
    public void set(String key, String value) {
        if (value == null || value.trim().isEmpty()) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    /**
     * Checks only the stored value; an API key supplied through an environment variable still
     * makes this return false.
     */
    public boolean hasKey(String key) {
        String value = get(key);
        return value != null && !value.trim().isEmpty();
    }

    public String getAIProvider() {
        return get(AI_PROVIDER, OpenAIContentGenerator.ID);
    }

    public String getImageProvider() {
        return get(IMAGE_PROVIDER, UnsplashImageProvider.ID);
    }

    // ── Secret getters with environment-variable fallback ──

    public String getOpenAIKey() {
        // A stored value wins; a missing or blank one falls back to the OPENAI_API_KEY environment
        // variable, and the result is null when neither is set. The other secret getters below
        // follow the same pattern, except that the Claude key falls back to ANTHROPIC_API_KEY.
        String key = get(OPENAI_API_KEY);
        if (key == null || key.trim().isEmpty()) {
            key = System.getenv("OPENAI_API_KEY");
        }
        return key;
    }

    public String getGeminiKey() {
        String key = get(GEMINI_API_KEY);
        if (key == null || key.trim().isEmpty()) {
            key = System.getenv("GEMINI_API_KEY");
        }
        return key;
    }

    public String getUnsplashKey() {
        String key = get(UNSPLASH_API_KEY);
        if (key == null || key.trim().isEmpty()) {
            key = System.getenv("UNSPLASH_API_KEY");
        }
        return key;
    }

    public String getClaudeKey() {
        String key = get(CLAUDE_API_KEY);
        if (key == null || key.trim().isEmpty()) {
            key = System.getenv("ANTHROPIC_API_KEY");
        }
        return key;
    }

    public String getTelegramBotToken() {
        String token = get(TELEGRAM_BOT_TOKEN);
        if (token == null || token.trim().isEmpty()) token = System.getenv("TELEGRAM_BOT_TOKEN");
        return token;
    }

    public String getFacebookPageToken() {
        String token = get(FACEBOOK_PAGE_TOKEN);
        if (token == null || token.trim().isEmpty()) token = System.getenv("FACEBOOK_PAGE_TOKEN");
        return token;
    }

    // ── Non-secret getters ──

    public String getOpenAIModel() {
        return get(OPENAI_MODEL, DEFAULT_OPENAI_MODEL);
    }

    public String getGeminiModel() {
        String model = get(GEMINI_MODEL);
        // Unlike the other model getters there is no default: an unset or blank value yields null,
        // and any other value comes back trimmed.
        return (model == null || model.isBlank()) ? null : model.trim();
    }

    public String getOpenAIImageModel() {
        return get(OPENAI_IMAGE_MODEL, DEFAULT_OPENAI_IMAGE_MODEL);
    }

    public String getOpenAIImageQuality() {
        String quality = get(OPENAI_IMAGE_QUALITY, DEFAULT_OPENAI_IMAGE_QUALITY);
        // Stored values outside the allowed set fall back to the default: "ultra" becomes
        // "medium", and so does "High", because the check is case-sensitive.
        return OPENAI_IMAGE_QUALITIES.contains(quality) ? quality : DEFAULT_OPENAI_IMAGE_QUALITY;
    }

    public String getClaudeModel() {
        return get(CLAUDE_MODEL, DEFAULT_CLAUDE_MODEL);
    }

    public String getArticleLength() {
        return get(ARTICLE_LENGTH, "medium");
    }

    public boolean isArticleFaq() {
        // Only the exact string "true" turns this on, so "TRUE" or "yes" reads as off; the default
        // is off.
        return "true".equals(get(ARTICLE_FAQ, "false"));
    }

    public void setArticleFaq(boolean include) {
        set(ARTICLE_FAQ, String.valueOf(include));
    }

    public String getArticleInstructions() {
        return get(ARTICLE_INSTRUCTIONS, "");
    }

    public boolean isSeoAiEnabled() {
        // The reverse of isArticleFaq: anything except the exact string "false", including a
        // missing key, counts as enabled. The quality-check, internal-links and skip-duplicates
        // flags work the same way.
        return !"false".equals(get(SEO_AI, "true"));
    }

    public void setSeoAiEnabled(boolean enabled) {
        set(SEO_AI, String.valueOf(enabled));
    }

    public boolean isQualityCheckEnabled() {
        return !"false".equals(get(QUALITY_CHECK, "true"));
    }

    public void setQualityCheckEnabled(boolean enabled) {
        set(QUALITY_CHECK, String.valueOf(enabled));
    }

    public boolean isInternalLinksEnabled() {
        return !"false".equals(get(INTERNAL_LINKS, "true"));
    }

    public void setInternalLinksEnabled(boolean enabled) {
        set(INTERNAL_LINKS, String.valueOf(enabled));
    }

    /** Returns the configured default post status, defaulting to {@code publish}. */
    public String getPostStatus() {
        // Only the exact value "draft" selects drafts; a missing or unrecognized value yields
        // "publish".
        return POST_STATUS_DRAFT.equals(get(POST_STATUS)) ? POST_STATUS_DRAFT : POST_STATUS_PUBLISH;
    }

    public int getPublishDelay() {
        // Falls back to 5 when the key is missing or the value does not parse: "abc" or " 7" (with
        // a leading space) both give 5. Negative numbers are passed through unchanged.
        String delay = get(PUBLISH_DELAY, "5");
        try {
            return Integer.parseInt(delay);
        } catch (NumberFormatException e) {
            return 5;
        }
    }

    public void setPublishDelay(int seconds) {
        set(PUBLISH_DELAY, String.valueOf(seconds));
    }

    public String getSlugType() {
        return get(SLUG_TYPE, "auto");
    }

    public void setSlugType(String type) {
        set(SLUG_TYPE, type);
    }

    /** True when we should send an explicit slug (custom derivation or English slug mode). */
    public boolean useCustomSlug() {
        String t = getSlugType();
        // English mode counts as custom as well, so useEnglishSlug implies useCustomSlug.
        return "custom".equals(t) || "english".equals(t);
    }

    /** True when slugs should be English. */
    public boolean useEnglishSlug() {
        return "english".equals(getSlugType());
    }

    public String getTitleLanguage() {
        // Defaults to "arabic" when unset, and getContentLanguage does the same.
        return get(TITLE_LANGUAGE, "arabic");
    }

    public void setTitleLanguage(String lang) {
        set(TITLE_LANGUAGE, lang);
    }

    public String getContentLanguage() {
        return get(CONTENT_LANGUAGE, "arabic");
    }

    public void setContentLanguage(String lang) {
        set(CONTENT_LANGUAGE, lang);
    }

    /** Whether titles already published to a blog should be skipped (default on). */
    public boolean isSkipDuplicates() {
        return !"false".equals(get(SKIP_DUPLICATES, "true"));
    }

    public void setSkipDuplicates(boolean skip) {
        set(SKIP_DUPLICATES, String.valueOf(skip));
    }

    /** Whether first-run setup has been completed. */
    public boolean isSetupCompleted() {
        return "true".equals(get(SETUP_COMPLETED));
    }

    public void setSetupCompleted(boolean completed) {
        set(SETUP_COMPLETED, completed ? "true" : null);
    }
}
