/*
 * Adapts GeminiService to the ContentGenerator contract, with the key and model read from
 * ConfigService on each call. Requests go through client(), which creates the service on first use
 * and replaces it when the configured key differs from the one it was built with.
 */
package com.privaro.publisher.provider;

import com.privaro.publisher.service.ConfigService;
import com.privaro.publisher.service.GeminiService;
import com.privaro.publisher.service.KeyCheck;

import java.io.IOException;

/** {@link ContentGenerator} backed by Google's Gemini. */
public class GeminiContentGenerator implements ContentGenerator {

    /** Stable id under which Gemini is registered. */
    public static final String ID = "gemini";

    private final ConfigService configService = ConfigService.getInstance();
    private GeminiService client;
    private String clientKey;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String displayName() {
        return "Gemini (Google)";
    }

    @Override
    public String apiKeySetting() {
        return ConfigService.GEMINI_API_KEY;
    }

    @Override
    public String apiKeyPage() {
        return "https://aistudio.google.com/app/apikey";
    }

    @Override
    public KeyCheck.Result checkKey(String apiKey) {
        return KeyCheck.gemini(apiKey);
    }

    @Override
    public boolean isConfigured() {
        String key = configService.getGeminiKey();
        return key != null && !key.isBlank();
    }

    @Override
    public String generateArticle(String title, String targetLanguage) throws IOException {
        return client().generateArticle(title, targetLanguage, configService.getGeminiModel());
    }

    @Override
    public String complete(String prompt) throws IOException {
        // Only the prompt and model are passed here; no token limit is given.
        return client().complete(prompt, configService.getGeminiModel());
    }

    private synchronized GeminiService client() {
        String key = configService.getGeminiKey();
        if (key == null || key.isBlank()) {
            throw new IllegalStateException("مفتاح Gemini غير موجود. الرجاء إضافته في الإعدادات.");
        }
        // Compares against the key the cached client was built with. A key changed in settings,
        // for example from key A to key B, yields a fresh service on the next call, while an
        // unchanged key reuses the old one.
        if (client == null || !key.equals(clientKey)) {
            client = new GeminiService(key);
            clientKey = key;
        }
        return client;
    }
}
