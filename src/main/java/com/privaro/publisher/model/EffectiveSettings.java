package com.privaro.publisher.model;

/**
 * A snapshot of the settings that govern one target's runs.
 */
public record EffectiveSettings(
        String aiProvider,
        String imageProvider,
        String contentLanguage,
        String titleLanguage,
        String slugType,
        int publishDelaySeconds,
        String defaultCategory,
        String postStatus,
        String telegramChat,
        String facebookPageId
) {
    /** Whether posts are created as drafts. */
    public boolean draft() {
        // Only an exact lowercase "draft" matches; a null status is not a draft.
        return "draft".equals(postStatus);
    }
}
