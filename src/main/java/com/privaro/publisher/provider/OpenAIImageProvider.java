/*
 * Generates a header image for an article with OpenAIService, using the OpenAI key plus the image
 * model and quality from ConfigService. The article title is set into a fixed prompt, and the
 * result is marked as a local file to upload rather than a hosted URL. The service is cached per
 * key, in an instance separate from the one the OpenAI content generator keeps.
 */
package com.privaro.publisher.provider;

import com.privaro.publisher.service.ConfigService;
import com.privaro.publisher.service.OpenAIService;

import java.io.IOException;

/** {@link ImageProvider} that generates images with OpenAI's Images API. */
public class OpenAIImageProvider implements ImageProvider {

    /** Stable id under which the OpenAI image provider is registered. */
    public static final String ID = "dalle";

    /**
     * Has one %s slot, filled with the article title; a null title is inserted as the text null.
     */
    private static final String PROMPT_TEMPLATE =
            "A professional, high-quality blog header image representing: %s. "
                    + "Modern, clean, visually appealing, photographic style. "
                    + "No text, letters, words or watermarks anywhere in the image.";

    private final ConfigService configService = ConfigService.getInstance();

    private OpenAIService client;
    private String clientKey;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String displayName() {
        return "OpenAI Images";
    }

    @Override
    public boolean isConfigured() {
        String key = configService.getOpenAIKey();
        return key != null && !key.isBlank();
    }

    @Override
    public String imageForArticle(String articleTitle) throws IOException {
        String prompt = String.format(PROMPT_TEMPLATE, articleTitle);
        return client().generateImage(
                prompt,
                configService.getOpenAIImageModel(),
                configService.getOpenAIImageQuality());
    }

    @Override
    public boolean returnsHostedUrl() {
        // The generated image has to be uploaded to the platform before it can be used.
        return false;
    }

    /**
     * Rebuilt only when the configured key differs from clientKey, and synchronized so the two
     * fields change together.
     */
    private synchronized OpenAIService client() {
        String key = configService.getOpenAIKey();
        if (key == null || key.isBlank()) {
            throw new IllegalStateException(
                    "مفتاح OpenAI غير موجود (مطلوب لتوليد الصور). الرجاء إضافته في الإعدادات.");
        }
        if (client == null || !key.equals(clientKey)) {
            client = new OpenAIService(key);
            clientKey = key;
        }
        return client;
    }
}
