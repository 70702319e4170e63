package com.privaro.publisher.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.privaro.publisher.util.AppPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Finds and validates the OAuth client file ({@code credentials.json}).
 */
public final class GoogleCredentialsFile {

    /** The file name the app looks for on disk. */
    public static final String FILE_NAME = "credentials.json";

    /**
     * Only OK is accepted by install(). The other values tell the caller why a file was refused.
     */
    public enum Check {
        /** A real Desktop-app OAuth client file. */
        OK,
        /** The file could not be read. */
        UNREADABLE,
        /** Not JSON, or JSON that is not a Google OAuth client – e.g. a service-account key. */
        NOT_CREDENTIALS,
        /** A Web-application client rather than a Desktop-app one. */
        WEB_CLIENT
    }

    private GoogleCredentialsFile() {
    }

    /** Checks that {@code file} is a usable Desktop OAuth client. Never throws. */
    public static Check check(Path file) {
        String json;
        try {
            // RuntimeException is caught as well, so check() keeps its promise never to throw.
            json = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return Check.UNREADABLE;
        }

        JsonObject root;
        try {
            JsonElement element = JsonParser.parseString(json);
            // A top-level array or primitive counts as not credentials.
            if (!element.isJsonObject()) return Check.NOT_CREDENTIALS;
            root = element.getAsJsonObject();
        } catch (JsonParseException e) {
            return Check.NOT_CREDENTIALS;
        }

        // "installed" is tested first, so a file with valid entries under both keys counts as OK.
        if (isClient(root.get("installed"))) return Check.OK;
        if (isClient(root.get("web"))) return Check.WEB_CLIENT;
        return Check.NOT_CREDENTIALS;
    }

    private static boolean isClient(JsonElement client) {
        if (client == null || !client.isJsonObject()) return false;
        JsonObject object = client.getAsJsonObject();
        return hasText(object, "client_id") && hasText(object, "client_secret");
    }

    private static boolean hasText(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value != null && value.isJsonPrimitive() && !value.getAsString().isBlank();
    }

    /**
     * Looks for {@code credentials.json} in the app's data directory, next to the jar and in the
     * working directory, in that order.
     */
    public static Optional<Path> locate(Path dataDir, Path jarDir, Path workingDir) {
        // Null directories are skipped. The first directory that holds a regular file by that name
        // wins.
        return Stream.of(dataDir, jarDir, workingDir)
                .filter(Objects::nonNull)
                .map(dir -> dir.resolve(FILE_NAME))
                .filter(Files::isRegularFile)
                .findFirst();
    }

    /**
     * Copies {@code source} into the app's data directory under {@link #FILE_NAME}.
     *
     * @throws IOException              if the file cannot be written
     * @throws IllegalArgumentException if {@code source} is not a Desktop OAuth client
     */
    public static Path install(Path source) throws IOException {
        Check status = check(source);
        if (status != Check.OK) {
            throw new IllegalArgumentException("Not a usable OAuth client file: " + status);
        }

        Path dest = AppPaths.dataDir().resolve(FILE_NAME);
        // The exists() test comes first because isSameFile fails on a missing file.
        if (Files.exists(dest) && Files.isSameFile(source, dest)) {
            return dest; // already exactly where we need it
        }

        // Writing to a temporary sibling first and then moving it atomically means readers never
        // see a half-copied file. Keeping the temp file in the same directory keeps the move on
        // one file store.
        Path tmp = dest.resolveSibling(FILE_NAME + ".tmp");
        Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING);
        Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return dest;
    }
}
