package com.privaro.publisher.util;

import com.sun.jna.platform.win32.Crypt32Util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import lombok.extern.log4j.Log4j2;

/**
 * Encrypts and decrypts the local secrets this app keeps on disk using the operating system's
 * data-protection API.
 *
 * <h2>Windows: DPAPI</h2>
 * Uses {@code CryptProtectData} via JNA. The blob is bound to the current Windows user account.
 *
 * <h2>Non-Windows</h2>
 * There is deliberately no fake encryption: values are stored as plain text.
 *
 * <h2>Storage format</h2>
 * Protected values carry a {@code dpapi:} prefix followed by the Base64-encoded DPAPI blob.
 * Anything without that prefix is treated as a plain-text value and used as-is.
 *
 * <p>A protected value that exists but can no longer be decrypted cannot be recovered. The caller
 * is expected to treat the secret as missing and ask the user to enter it again.</p>
 */
@Log4j2
public final class SecretStore {

    /** Marker that identifies a DPAPI-protected value inside the JSON store. */
    static final String PREFIX = "dpapi:";

    /**
     * Fixed when the class loads.
     */
    private static final boolean AVAILABLE = isWindows();

    private SecretStore() {
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * @return {@code true} on Windows, where secrets are encrypted with the user's DPAPI key.
     */
    public static boolean isEncryptionAvailable() {
        return AVAILABLE;
    }

    /**
     * Encrypts {@code plaintext} for storage. Returns empty/{@code null} input unchanged, and
     * returns the value as-is on platforms without a local secret store (see class docs).
     */
    public static String protect(String plaintext) {
        // An empty value stays empty without the prefix, so reveal() returns it unchanged.
        if (plaintext == null || plaintext.isEmpty()) {
            return plaintext;
        }
        if (!AVAILABLE) {
            log.warn("Secret encryption is unavailable on this platform; storing value as plain text.");
            return plaintext;
        }
        try {
            byte[] encrypted = Crypt32Util.cryptProtectData(plaintext.getBytes(StandardCharsets.UTF_8));
            // The prefix alone marks the value as protected. A plain-text value that happens to
            // start with "dpapi:" would be decrypted by reveal() and come back null.
            return PREFIX + Base64.getEncoder().encodeToString(encrypted);
        } catch (RuntimeException e) {
            log.error("Failed to encrypt a secret, storing it as plain text: {}", e.getMessage());
            return plaintext;
        }
    }

    /**
     * Recovers the plain-text value stored with {@link #protect(String)}.
     *
     * @param stored the stored value
     * @return the plain text; the value unchanged when it was never protected (no prefix); or
     *         {@code null} when a protected value can no longer be decrypted
     */
    public static String reveal(String stored) {
        if (stored == null || !stored.startsWith(PREFIX)) {
            return stored;
        }
        String payload = stored.substring(PREFIX.length());
        try {
            // Invalid Base64 throws IllegalArgumentException and is handled like a failed
            // decryption.
            byte[] decrypted = Crypt32Util.cryptUnprotectData(Base64.getDecoder().decode(payload));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            log.error("Failed to decrypt a stored secret; re-enter it in the settings screen. Reason: {}",
                    e.getMessage());
            // Returns null rather than the stored text, so callers can tell an unrecoverable
            // secret from a plain-text one.
            return null;
        }
    }

    /**
     * @return {@code true} when {@code stored} is in the protected (encrypted) format.
     */
    public static boolean isProtected(String stored) {
        return stored != null && stored.startsWith(PREFIX);
    }
}
