/*
 * Keeps one in-memory list of WordPress site entries. The list is loaded once from a JSON file in
 * the app data directory when the singleton is built, and the whole file is rewritten after each
 * add, update or delete. On load, stored application passwords go through SecretStore.reveal, so
 * the list holds plain text. On save, a copy whose passwords went through SecretStore.protect is
 * serialized instead, leaving the in-memory objects unchanged. A file that cannot be read or
 * parsed is renamed aside, and the service starts with an empty list.
 */
package com.privaro.publisher.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.privaro.publisher.model.WordPressSite;
import com.privaro.publisher.util.AppPaths;
import com.privaro.publisher.util.SecretStore;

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
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

/**
 * Service for managing WordPress site configurations
 */
@Log4j2
public class WordPressSiteService {

    private static final String SITES_FILE = "wordpress_sites.json";
    /**
     * Built during class initialization, so the file is located (and possibly migrated by
     * AppPaths.dataFile) and loaded the first time the class is used.
     */
    private static final WordPressSiteService INSTANCE = new WordPressSiteService();

    private final Gson gson;
    /**
     * Changed in place by add, update and delete, and replaced by loadSites; the passwords held
     * here are plain text.
     */
    private List<WordPressSite> sites;

    private WordPressSiteService() {
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.loadSites();
    }

    public static WordPressSiteService getInstance() {
        return INSTANCE;
    }

    private void loadSites() {
        Path path = AppPaths.dataFile(SITES_FILE);
        if (Files.notExists(path)) {
            this.sites = new ArrayList<>();
            return;
        }

        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            // A blank file counts as no sites and, unlike a parse failure, is not moved aside.
            if (json == null || json.trim().isEmpty()) {
                this.sites = new ArrayList<>();
                return;
            }

            Type type = new TypeToken<List<WordPressSite>>() {
            }.getType();
            List<WordPressSite> loaded = gson.fromJson(json, type);
            // Gson returns null for a file holding only the JSON literal null, hence the fallback
            // to an empty list.
            this.sites = loaded != null ? loaded : new ArrayList<>();
            // Any entry whose protected password can no longer be decrypted ends up with an empty
            // password.
            this.revealPasswords();
        } catch (JsonParseException e) {
            // A parse failure, like an I/O error below, moves the file aside, so the next save
            // does not replace it with whatever is in memory.
            backupCorruptedFile(path);
            this.sites = new ArrayList<>();
            log.warn("Invalid WordPress sites file detected and recreated. Reason: {}", e.getMessage());
        } catch (IOException e) {
            backupCorruptedFile(path);
            this.sites = new ArrayList<>();
            log.error("Failed to load WordPress sites: {}", e.getMessage());
        }
    }

    private static void backupCorruptedFile(Path original) {
        try {
            if (Files.exists(original)) {
                Path backup = original.resolveSibling(
                        "wordpress_sites_corrupted_" + System.currentTimeMillis() + ".json");
                Files.move(original, backup, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            // If the move fails, the original file stays in place and the next saveSites replaces
            // it.
            log.warn("Failed to backup corrupted file, will attempt to create a new one later.");
        }
    }

    public void saveSites() throws IOException {
        Path path = AppPaths.dataFile(SITES_FILE);
        // toAbsolutePath lets getParent return the containing directory even for a relative path.
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // The temporary file sits beside the target, so the move stays on one file system; if
        // writing throws, the existing file is untouched.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // The protected copy is written rather than sites, so the in-memory entries keep their
            // plain passwords.
            gson.toJson(protectedCopy(), writer);
        }
        // With ATOMIC_MOVE, the file is either the old or the new version; on a file system that
        // cannot move atomically this throws and the .tmp file remains.
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private void revealPasswords() {
        for (WordPressSite site : sites) {
            String revealed = SecretStore.reveal(site.getApplicationPassword());
            if (revealed == null) {
                log.warn("Could not decrypt the application password for '{}'; re-enter it.", site.getName());
                site.setApplicationPassword("");
            } else {
                site.setApplicationPassword(revealed);
            }
        }
    }

    /**
     * Builds new objects so that encrypting does not overwrite the in-memory passwords; null or
     * empty passwords, and every password on non-Windows, are written as they are.
     */
    private List<WordPressSite> protectedCopy() {
        List<WordPressSite> copy = new ArrayList<>(sites.size());
        for (WordPressSite site : sites) {
            copy.add(new WordPressSite(
                    site.getId(),
                    site.getName(),
                    site.getSiteUrl(),
                    site.getUsername(),
                    SecretStore.protect(site.getApplicationPassword())));
        }
        return copy;
    }

    public List<WordPressSite> getAllSites() {
        // A shallow copy: callers cannot change which sites are listed, but the element objects
        // are shared with the service.
        return new ArrayList<>(sites);
    }

    /**
     * Returns null when no entry matches, including for a null id, because equals(null) is false.
     */
    public WordPressSite getSiteById(String id) {
        return sites.stream()
                .filter(s -> s.getId().equals(id))
                .findFirst()
                .orElse(null);
    }

    public WordPressSite addSite(String name, String siteUrl, String username, String applicationPassword) throws IOException {
        WordPressSite site = new WordPressSite(
                UUID.randomUUID().toString(),
                name,
                normalizeUrl(siteUrl),
                username,
                applicationPassword);
        // The site is added before saving, so if saveSites throws, it stays in memory without
        // being in the file.
        sites.add(site);
        saveSites();
        return site;
    }

    /**
     * Replaces the stored object with the one passed in; an unknown id is logged and nothing is
     * saved.
     */
    public void updateSite(WordPressSite site) throws IOException {
        WordPressSite existing = getSiteById(site.getId());
        if (existing == null) {
            log.warn("WordPress site does not exist, ignoring update: {}", site.getId());
            return;
        }
        site.setSiteUrl(normalizeUrl(site.getSiteUrl()));
        // Removing and re-adding moves the entry to the end of the list, which is also its
        // position in the file.
        sites.remove(existing);
        sites.add(site);
        saveSites();
    }

    public void deleteSite(String id) throws IOException {
        // The file is rewritten even when no entry had this id.
        sites.removeIf(s -> s.getId().equals(id));
        saveSites();
    }

    private static String normalizeUrl(String url) {
        // Delegates so that stored URLs follow the same normalization as WordPressService.
        return WordPressService.normalizeUrl(url);
    }
}
