/*
 * Stores per-target overrides of publishing settings and merges them with the global ConfigService
 * values into EffectiveSettings. Profiles are loaded once into memory when the singleton is built.
 * getProfile and resolve read from memory. Each change writes the full list back through a temp
 * file and an atomic move. A corrupt or unreadable file is moved aside and the store starts empty.
 * Unlike the queue service, save errors reach the caller as IOException, and the methods are not
 * synchronized.
 */
package com.privaro.publisher.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.privaro.publisher.model.EffectiveSettings;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.model.PublishingProfile;
import com.privaro.publisher.util.AppPaths;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import lombok.extern.log4j.Log4j2;

/**
 * CRUD + persistence for {@link PublishingProfile} items, keyed by target id.
 *
 * <p>The store is a JSON array in the app data file {@code publishing_profiles.json},
 * written through an atomic temp-file-then-move.
 */
@Log4j2
public class PublishingProfileService {

    private static final String PROFILES_FILE = "publishing_profiles.json";
    private static final PublishingProfileService INSTANCE = new PublishingProfileService();

    private final Gson gson;
    /**
     * Holds at most one profile per target id, since saveProfile removes any match before adding.
     */
    private List<PublishingProfile> profiles;

    private PublishingProfileService() {
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        loadProfiles();
    }

    public static PublishingProfileService getInstance() {
        return INSTANCE;
    }

    private void loadProfiles() {
        Path path = AppPaths.dataFile(PROFILES_FILE);
        if (Files.notExists(path)) {
            this.profiles = new ArrayList<>();
            return;
        }

        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            // A blank file is read as having no profiles rather than as a corrupt file.
            if (json == null || json.trim().isEmpty()) {
                this.profiles = new ArrayList<>();
                return;
            }

            Type type = new TypeToken<List<PublishingProfile>>() {
            }.getType();
            List<PublishingProfile> loaded = gson.fromJson(json, type);
            this.profiles = loaded != null ? loaded : new ArrayList<>();
        } catch (JsonParseException e) {
            backupCorruptedFile(path);
            this.profiles = new ArrayList<>();
            log.warn("Invalid publishing profiles file detected and recreated. Reason: {}", e.getMessage());
        } catch (IOException e) {
            // The unreadable file is moved aside, so the next save does not write this empty list
            // over it.
            backupCorruptedFile(path);
            this.profiles = new ArrayList<>();
            log.error("Failed to load publishing profiles: {}", e.getMessage());
        }
    }

    private static void backupCorruptedFile(Path original) {
        try {
            if (Files.exists(original)) {
                Path backup = original.resolveSibling(
                        "publishing_profiles_corrupted_" + System.currentTimeMillis() + ".json");
                // REPLACE_EXISTING covers a second backup in the same millisecond; a failed move
                // leaves the bad file for the next save to overwrite.
                Files.move(original, backup, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            log.warn("Failed to backup corrupted file, will attempt to create a new one later.");
        }
    }

    private void saveProfiles() throws IOException {
        Path path = AppPaths.dataFile(PROFILES_FILE);
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        // Writing beside the target and then moving means a crash mid-write leaves the previous
        // file whole; a file system without atomic moves makes the move throw an IOException to
        // the caller.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            gson.toJson(profiles, writer);
        }
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * The profile for {@code targetId}, or {@code null} when none is stored —
     * which is the valid "no overrides" state resolved to global defaults.
     */
    public PublishingProfile getProfile(String targetId) {
        // A linear scan; the first match is the only one, since saveProfile keeps target ids
        // unique.
        return profiles.stream()
                .filter(p -> p.getTargetId().equals(targetId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Upserts a profile. An empty profile deletes the row instead of storing a
     * null-only entry.
     */
    public void saveProfile(PublishingProfile profile) throws IOException {
        // An empty profile is deleted, so getProfile returns null for that target and resolve
        // falls back to the global values.
        if (profile.isEmpty()) {
            deleteProfile(profile.getTargetId());
            return;
        }
        // Remove-then-add replaces an existing row and moves it to the end of the list. The
        // in-memory list is already changed if saveProfiles throws, so memory and file then differ
        // until the next successful save.
        profiles.removeIf(p -> p.getTargetId().equals(profile.getTargetId()));
        profiles.add(profile);
        saveProfiles();
    }

    public void deleteProfile(String targetId) throws IOException {
        // Writes only when a row was removed; deleting an unknown id leaves the file untouched.
        if (profiles.removeIf(p -> p.getTargetId().equals(targetId))) {
            saveProfiles();
        }
    }

    /**
     * Overlays the target's profile on the global {@link ConfigService} values:
     * the target's value where set, the global value otherwise.
     */
    public EffectiveSettings resolve(PublishTarget target) {
        // A null target means no profile, so every setting comes from the global config.
        PublishingProfile profile = target == null ? null : getProfile(target.getId());
        ConfigService config = ConfigService.getInstance();

        // Example: a profile with a whitespace-only aiProvider and a set slugType yields the
        // global AI provider but the profile's slug type. Any non-null delay, zero included,
        // overrides the global delay. defaultCategory has no global fallback and is null without a
        // profile.
        return new EffectiveSettings(
                firstNonBlank(value(profile, PublishingProfile::getAiProvider), config.getAIProvider()),
                firstNonBlank(value(profile, PublishingProfile::getImageProvider), config.getImageProvider()),
                firstNonBlank(value(profile, PublishingProfile::getContentLanguage), config.getContentLanguage()),
                firstNonBlank(value(profile, PublishingProfile::getTitleLanguage), config.getTitleLanguage()),
                firstNonBlank(value(profile, PublishingProfile::getSlugType), config.getSlugType()),
                (profile != null && profile.getPublishDelaySeconds() != null)
                        ? profile.getPublishDelaySeconds() : config.getPublishDelay(),
                value(profile, PublishingProfile::getDefaultCategory),
                firstNonBlank(value(profile, PublishingProfile::getPostStatus), config.getPostStatus()),
                blankToNull(value(profile, PublishingProfile::getTelegramChat)),
                blankToNull(value(profile, PublishingProfile::getFacebookPageId)));
    }

    /**
     * Returns null for a missing profile, so firstNonBlank and blankToNull fall through to their
     * defaults without separate null checks.
     */
    private static String value(PublishingProfile profile,
            Function<PublishingProfile, String> getter) {
        return profile == null ? null : getter.apply(profile);
    }

    /**
     * Used for the Telegram chat and Facebook page id, which have no global default: a
     * whitespace-only value becomes null and any other value is trimmed, so "  abc  " gives "abc".
     */
    private static String blankToNull(String value) {
        return (value == null || value.isBlank()) ? null : value.trim();
    }

    /** A profile override wins only when present; otherwise the global default. */
    private static String firstNonBlank(String override, String fallback) {
        // Unlike blankToNull, the override is returned untrimmed, so " en " stays " en "; the
        // fallback is returned even when it is itself blank or null.
        return (override == null || override.isBlank()) ? fallback : override;
    }
}
