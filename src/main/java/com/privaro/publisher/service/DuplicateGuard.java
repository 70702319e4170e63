package com.privaro.publisher.service;

import com.privaro.publisher.model.PublishLog;
import com.privaro.publisher.model.PublishTarget;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Remembers which post titles are already published per blog, so the engine can skip duplicates.
 * Keys combine the target id and the normalized title.
 */
public interface DuplicateGuard {

    boolean alreadyPublished(String title, PublishTarget target);

    void recordPublished(String title, PublishTarget target);

    /** A guard that never suppresses anything. */
    DuplicateGuard ALLOW_ALL = new DuplicateGuard() {
        @Override public boolean alreadyPublished(String title, PublishTarget target) { return false; }
        @Override public void recordPublished(String title, PublishTarget target) { }
    };

    /**
     * The newline keeps the target id and the title apart in the combined key.
     */
    String SEPARATOR = "\n";

    /** Builds a guard seeded from the durable publish log so re-runs remember past posts. */
    static DuplicateGuard fromPublishLog() {
        Set<String> published = new HashSet<>();
        // Only successful log entries are seeded, so a title whose publish failed can be tried
        // again.
        for (PublishLog entry : PublishLogService.getInstance().getAllLogs()) {
            if (entry.isSuccess()) {
                published.add(fingerprint(entry.getTitle(), entry.getBlogId()));
            }
        }
        return new DuplicateGuard() {
            @Override
            public boolean alreadyPublished(String title, PublishTarget target) {
                return published.contains(DuplicateGuard.fingerprint(title, target.getId()));
            }

            @Override
            public void recordPublished(String title, PublishTarget target) {
                // Recording updates the same set that alreadyPublished reads, so a title published
                // earlier in this run is also skipped later in the run.
                published.add(DuplicateGuard.fingerprint(title, target.getId()));
            }
        };
    }

    /**
     * Trims, collapses whitespace runs and lowercases, so target "b1" with "  Hello   World "
     * gives "b1\nhello world". A null title or id becomes an empty string.
     */
    static String fingerprint(String title, String targetId) {
        String normalized = title == null ? "" : title.trim().replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
        return (targetId == null ? "" : targetId) + SEPARATOR + normalized;
    }
}
