/*
 * Adapts ClaudeService to the ContentGenerator contract, reading the API key and model from
 * ConfigService on every call. Both generation methods go through client(), which builds the
 * service on first use and rebuilds it whenever the stored key changes, so a key edited in
 * settings applies to the next request without a restart.
 */
package com.privaro.publisher.provider;

import com.privaro.publisher.service.ClaudeService;
import com.privaro.publisher.service.ConfigService;
import com.privaro.publisher.service.KeyCheck;

import java.io.IOException;

/** {@link ContentGenerator} backed by Anthropic's Claude. */
public class ClaudeContentGenerator implements ContentGenerator {

    /** Stable id under which Claude is registered. */
    public static final String ID = "claude";

    private final ConfigService configService = ConfigService.getInstance();
    /**
     * The cached service and the key it was built with; both are read and written only inside the
     * synchronized client().
     */
    private ClaudeService client;
    private String clientKey;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String displayName() {
        return "Claude (Anthropic)";
    }

    @Override
    public String apiKeySetting() {
        return ConfigService.CLAUDE_API_KEY;
    }

    @Override
    public String apiKeyPage() {
        return "https://console.anthropic.com/settings/keys";
    }

    @Override
    public KeyCheck.Result checkKey(String apiKey) {
        return KeyCheck.claude(apiKey);
    }

    @Override
    public boolean isConfigured() {
        String key = configService.getClaudeKey();
        return key != null && !key.isBlank();
    }

    @Override
    public String generateArticle(String title, String targetLanguage) throws IOException {
        return client().generateArticle(title, targetLanguage, configService.getClaudeModel());
    }

    @Override
    public String complete(String prompt) throws IOException {
        // Upper bound on the length of the response, in tokens.
        return client().complete(prompt, configService.getClaudeModel(), ClaudeService.SHORT_REPLY_MAX_TOKENS);
    }

    /**
     * Synchronized so concurrent calls never build two services or see client and clientKey out of
     * step. A missing or blank key throws IllegalStateException with a user-facing message before
     * any request is made.
     */
    private synchronized ClaudeService client() {
        String key = configService.getClaudeKey();
        if (key == null || key.isBlank()) {
            throw new IllegalStateException("مفتاح Claude غير موجود. الرجاء إضافته في الإعدادات.");
        }
        if (client == null || !key.equals(clientKey)) {
            client = new ClaudeService(key);
            clientKey = key;
        }
        return client;
    }
}
