package com.privaro.publisher.service;

import com.privaro.publisher.provider.ContentGenerator;
import com.privaro.publisher.provider.ProviderRegistry;

import java.io.IOException;

/** Decides whether first-run setup should run and marks it completed. */
public final class FirstRun {

    private FirstRun() {}

    /**
     * True when setup should run: not yet completed AND no content generator or site is
     * configured.
     */
    public static boolean needsSetup() {
        if (ConfigService.getInstance().isSetupCompleted()) {
            return false;
        }
        boolean hasGenerator = ProviderRegistry.contentGenerators().stream()
                .anyMatch(ContentGenerator::isConfigured);
        boolean hasSite = !WordPressSiteService.getInstance().getAllSites().isEmpty();
        // Setup runs only on a fresh install. Any configured generator or saved site skips it,
        // even when the flag was never set.
        return !hasGenerator && !hasSite;
    }

    /** Marks first-run setup as done and persists the flag. */
    public static void markCompleted() throws IOException {
        ConfigService config = ConfigService.getInstance();
        // The flag is set in memory before saving, so it stays set for this session even if
        // saveConfig throws.
        config.setSetupCompleted(true);
        config.saveConfig();
    }
}
