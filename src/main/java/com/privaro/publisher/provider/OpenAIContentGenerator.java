/*
 * Adapts OpenAIService to the ContentGenerator contract for article text and free-form prompts.
 * The key and model come from ConfigService on every call, and client() keeps one service per key,
 * rebuilding it only when the stored key changes.
 */
package com.privaro.publisher.provider;

import com.privaro.publisher.service.ConfigService;
import com.privaro.publisher.service.KeyCheck;
import com.privaro.publisher.service.OpenAIService;

import java.io.IOException;

/** {@link ContentGenerator} backed by OpenAI's ChatGPT. */
public class OpenAIContentGenerator implements ContentGenerator {

    /** Stable id under which OpenAI is registered. */
    public static final String ID = "openai";

    private final ConfigService configService = ConfigService.getInstance();
    private OpenAIService client;
    private String clientKey;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String displayName() {
        return "ChatGPT (OpenAI)";
    }

    @Override
    public String apiKeySetting() {
        return ConfigService.OPENAI_API_KEY;
    }

    @Override
    public String apiKeyPage() {
        return "https://platform.openai.com/api-keys";
    }

    @Override
    public KeyCheck.Result checkKey(String apiKey) {
        return KeyCheck.openAi(apiKey);
    }

    @Override
    public boolean isConfigured() {
        // Uses the same blank test as client(), so a provider reported as configured passes the
        // key check there.
        String key = configService.getOpenAIKey();
        return key != null && !key.isBlank();
    }

    @Override
    public String generateArticle(String title, String targetLanguage) throws IOException {
        // The model is looked up per call, so a model changed in settings applies to the next
        // article.
        return client().generateArticle(title, targetLanguage, configService.getOpenAIModel());
    }

    @Override
    public String complete(String prompt) throws IOException {
        return client().complete(prompt, configService.getOpenAIModel());
    }

    /**
     * Synchronized because it reads and replaces two fields together. A null or blank key throws
     * IllegalStateException instead of building a client with no key.
     */
    private synchronized OpenAIService client() {
        String key = configService.getOpenAIKey();
        if (key == null || key.isBlank()) {
            throw new IllegalStateException("مفتاح OpenAI غير موجود. الرجاء إضافته في الإعدادات.");
        }
        if (client == null || !key.equals(clientKey)) {
            client = new OpenAIService(key);
            clientKey = key;
        }
        return client;
    }
}
