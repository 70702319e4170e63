package com.privaro.publisher.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Per-target publishing settings.
 */
@Getter
@Setter
@NoArgsConstructor
public class PublishingProfile implements Serializable {

    /** The target (Blogger blog id / WordPress site id) this profile belongs to. */
    private String targetId;

    private String aiProvider;
    private String imageProvider;
    private String contentLanguage;
    private String titleLanguage;
    private String slugType;
    /**
     * This is Integer rather than int so that null means "not set", which isEmpty relies on.
     */
    private Integer publishDelaySeconds;
    private String defaultCategory;
    private String postStatus;
    private String telegramChat;
    private String facebookPageId;

    public PublishingProfile(String targetId) {
        this.targetId = targetId;
    }

    /** True when every setting except the target id is null. */
    public boolean isEmpty() {
        // targetId is left out, so a profile holding only its target counts as empty. A new
        // setting must be added here, or isEmpty will ignore it.
        return aiProvider == null && imageProvider == null && contentLanguage == null
                && titleLanguage == null && slugType == null && publishDelaySeconds == null
                && defaultCategory == null && postStatus == null && telegramChat == null
                && facebookPageId == null;
    }
}
