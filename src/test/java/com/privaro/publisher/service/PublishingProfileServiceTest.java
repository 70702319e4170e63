/*
 * Checks that resolving settings for a target layers its saved profile over the global config.
 * Fields the profile sets win, while blank or unset ones fall back to the config, and saving a
 * profile with nothing set removes it.
 */
package com.privaro.publisher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.privaro.publisher.model.EffectiveSettings;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.model.PublishingProfile;

import java.io.IOException;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PublishingProfileServiceTest {

    @Test
    void aProfileOverridesOnlyWhatItSets() throws IOException {
        PublishingProfileService service = PublishingProfileService.getInstance();
        ConfigService config = ConfigService.getInstance();
        PublishTarget target = PublishTarget.ofBlogger("blog-" + UUID.randomUUID(), "Blog", "https://b");

        PublishingProfile profile = new PublishingProfile(target.getId());
        profile.setAiProvider("claude");
        // A blank language counts as unset, so the config's language must come through instead.
        profile.setContentLanguage(" ");
        // Zero is a real delay here and must override the config rather than fall back.
        profile.setPublishDelaySeconds(0);
        profile.setPostStatus("draft");
        // The chat is trimmed on resolve, and a draft post status resolves to draft being true.
        profile.setTelegramChat("  @news ");
        service.saveProfile(profile);

        EffectiveSettings settings = service.resolve(target);
        assertEquals("claude", settings.aiProvider());
        assertEquals(config.getImageProvider(), settings.imageProvider());
        assertEquals(config.getContentLanguage(), settings.contentLanguage());
        assertEquals(0, settings.publishDelaySeconds());
        assertEquals("@news", settings.telegramChat());
        assertNull(settings.facebookPageId());
        assertEquals(true, settings.draft());

        // A profile with nothing set is dropped on save, so getProfile gives null and the AI
        // provider reverts to the config's.
        service.saveProfile(new PublishingProfile(target.getId()));
        assertNull(service.getProfile(target.getId()));
        assertEquals(config.getAIProvider(), service.resolve(target).aiProvider());
    }
}
