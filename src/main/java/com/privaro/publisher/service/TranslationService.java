package com.privaro.publisher.service;

import com.privaro.publisher.provider.ProviderRegistry;

import java.io.IOException;

/**
 * Translates a blog title into English with the configured content generator, for blogs that
 * want English titles, content or slugs.
 */
public class TranslationService {

    /**
     * Returns the model's translation as it comes back; the caller strips quotes and falls back to
     * the original title on a blank or failed reply.
     */
    public String translateToEnglish(String title) throws IOException {
        String prompt = "Translate the following blog article title into natural English. "
                + "Reply with the translated title only, with no quotation marks and no other text.\n\n"
                + title;
        return ProviderRegistry.contentGenerator(ConfigService.getInstance().getAIProvider())
                .complete(prompt);
    }
}
