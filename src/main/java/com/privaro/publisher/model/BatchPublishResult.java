package com.privaro.publisher.model;

import java.util.Collections;
import java.util.List;

/**
 * Outcome of a batch publish for a single platform target and category.
 *
 * <p>A result is produced even for a run that publishes nothing or is cancelled
 * partway, so a summary can be shown either way.</p>
 *
 * @param total     topics selected for this run
 * @param succeeded entries that were published successfully
 * @param failed    entries that could not be published this run
 * @param skipped   titles passed over
 * @param cancelled whether the run was interrupted by a cancellation request
 */
public record BatchPublishResult(int total,
                                 List<PublishLog> succeeded,
                                 List<PublishLog> failed,
                                 List<String> skipped,
                                 boolean cancelled) {

    public BatchPublishResult {
        // Immutable copies: changes to the caller's lists later do not affect this result.
        // List.copyOf throws on a null list or a null element.
        succeeded = List.copyOf(succeeded);
        failed = List.copyOf(failed);
        skipped = List.copyOf(skipped);
    }

    /** Sentinel for a target pass that had nothing to publish at all. */
    public static BatchPublishResult nothingToPublish() {
        return new BatchPublishResult(0, Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), false);
    }

    /** Selected topics that were never reached — neither posted, failed, nor skipped. */
    public int notAttempted() {
        // Example: total 10, 4 succeeded, 2 failed, 1 skipped gives 3 not attempted.
        return total - succeeded.size() - failed.size() - skipped.size();
    }

    /** What the run ultimately amounted to. */
    public BatchStatus status() {
        // Order matters. A cancelled run with nothing selected reports NOTHING_TO_PUBLISH, and
        // cancellation outranks any failures.
        if (total == 0) return BatchStatus.NOTHING_TO_PUBLISH;
        if (cancelled) return BatchStatus.CANCELLED;
        if (!failed.isEmpty()) {
            return succeeded.isEmpty() ? BatchStatus.FAILED : BatchStatus.PARTIAL_SUCCESS;
        }
        // Skips alongside at least one success still count as SUCCESS.
        return succeeded.isEmpty() && !skipped.isEmpty() ? BatchStatus.ALL_SKIPPED : BatchStatus.SUCCESS;
    }

    /** Titles that failed this run. */
    public List<String> failedTitles() {
        return failed.stream().map(PublishLog::getTitle).toList();
    }
}
