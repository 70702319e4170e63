package com.privaro.publisher.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import lombok.extern.log4j.Log4j2;

/**
 * Platform-appropriate location for the app's user-owned data files.
 *
 * <h2>Resolution order</h2>
 * <ol>
 *     <li>{@code -Dpublisher.data.dir} — an explicit override.</li>
 *     <li>Windows: {@code %LOCALAPPDATA%\HamzaPublisher\} (or {@code ~/HamzaPublisher})</li>
 *     <li>Other platforms: {@code $XDG_DATA_HOME/hamza-publisher/} (or
 *         {@code ~/.local/share/hamza-publisher/})</li>
 * </ol>
 *
 * <h2>One-time migration</h2>
 * If a requested file is missing from the data directory but exists in the working directory
 * (i.e. {@code Paths.get(fileName).toAbsolutePath()}), it is moved across the first time
 * {@link #dataFile(String)} is called for it. A file that can't be moved is logged and left
 * where it was.
 */
@Log4j2
public final class AppPaths {

    /** System property that overrides the data directory (highest precedence). */
    public static final String DATA_DIR_PROPERTY = "publisher.data.dir";

    private static final String WINDOWS_FOLDER = "HamzaPublisher";
    private static final String UNIX_FOLDER = "hamza-publisher";

    private AppPaths() {
    }

    /**
     * The absolute directory that holds all user-owned data. Created if it does not exist.
     * Never throws — if the directory can't be created here, callers will surface the failure
     * when they try to write a file.
     */
    public static Path dataDir() {
        Path dir = resolveDataDir();
        try {
            // A failure is only logged. The path is still returned, and the error shows up when a
            // caller writes a file.
            Files.createDirectories(dir);
        } catch (IOException e) {
            log.error("Failed to create data directory {}: {}", dir, e.getMessage());
        }
        return dir;
    }

    private static Path resolveDataDir() {
        String override = System.getProperty(DATA_DIR_PROPERTY);
        if (override != null && !override.isBlank()) {
            // A relative override is resolved against the working directory at the time of the
            // call.
            return Paths.get(override.trim()).toAbsolutePath();
        }

        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Any os.name containing "win" counts as Windows. SecretStore and DarkTitleBar use the
        // same test.
        if (os.contains("win")) {
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData != null && !localAppData.isBlank()) {
                return Paths.get(localAppData, WINDOWS_FOLDER);
            }
            // Used when LOCALAPPDATA is unset. If user.home is also unset, "." resolves to the
            // working directory.
            return userHome().resolve(WINDOWS_FOLDER);
        }

        String xdg = System.getenv("XDG_DATA_HOME");
        if (xdg != null && !xdg.isBlank()) {
            return Paths.get(xdg, UNIX_FOLDER);
        }
        return userHome().resolve(".local").resolve("share").resolve(UNIX_FOLDER);
    }

    private static Path userHome() {
        return Paths.get(System.getProperty("user.home", ".")).toAbsolutePath();
    }

    /**
     * Resolves {@code fileName} inside the data directory. If the file doesn't exist there yet but
     * does at the legacy working-directory path, it is migrated first.
     */
    public static Path dataFile(String fileName) {
        // The directory is resolved and created on every call, so a change to the override
        // property applies to later calls.
        Path target = dataDir().resolve(fileName);
        if (Files.notExists(target)) {
            migrateFromWorkingDirectory(fileName, target);
        }
        return target;
    }

    private static void migrateFromWorkingDirectory(String fileName, Path target) {
        Path legacy = Paths.get(fileName).toAbsolutePath();
        // When the working directory is the data directory, the two paths are the same file and
        // nothing needs to move.
        if (Files.notExists(legacy) || legacy.equals(target)) {
            return;
        }
        try {
            // Tries an atomic rename first. That fails across file stores, so it falls back to a
            // plain move and then to copy plus delete. REPLACE_EXISTING covers a target created
            // after the existence check.
            Files.move(legacy, target, StandardCopyOption.ATOMIC_MOVE);
            log.info("Moved {} into the app data directory: {}", fileName, target);
        } catch (IOException atomicFailed) {
            log.debug("Atomic move of {} not possible ({}), falling back to a plain move.", fileName,
                    atomicFailed.getMessage());
            try {
                Files.move(legacy, target, StandardCopyOption.REPLACE_EXISTING);
                log.info("Moved {} into the app data directory: {}", fileName, target);
            } catch (IOException moveFailed) {
                log.debug("Plain move of {} failed ({}), falling back to copy + delete.", fileName,
                        moveFailed.getMessage());
                try {
                    Files.copy(legacy, target, StandardCopyOption.REPLACE_EXISTING);
                    // If the copy succeeds but the delete fails, both files exist. Later calls
                    // find the target and never retry.
                    Files.delete(legacy);
                    log.info("Moved {} into the app data directory: {}", fileName, target);
                } catch (IOException copyFailed) {
                    log.error("Could not migrate {} into {}. The old copy is still in the working "
                                    + "directory and may contain secrets in plain text: {}",
                            fileName, target, copyFailed.getMessage());
                }
            }
        }
    }
}
