/*
 * Checks how BatchPublishResult derives its BatchStatus from the lists and flag it was built with,
 * and how many titles it counts as never attempted.
 */
package com.privaro.publisher.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class BatchPublishResultTest {

    /**
     * OK and BAD are shared fixtures, one success log and one failure log, reused as the single
     * entries of the succeeded and failed lists.
     */
    private static final PublishLog OK = PublishLog.success("a", "b", "b", "1", "u", null);
    private static final PublishLog BAD = PublishLog.failure("c", "b", "b", null, "e");

    @Test
    void statusFollowsTheOutcomeOfTheRun() {
        assertEquals(BatchStatus.NOTHING_TO_PUBLISH, BatchPublishResult.nothingToPublish().status());
        // Cancellation wins over the mix of outcomes: one success and one failure still report
        // CANCELLED once the flag is set.
        assertEquals(BatchStatus.CANCELLED, new BatchPublishResult(3, List.of(OK), List.of(BAD), List.of(), true).status());
        assertEquals(BatchStatus.PARTIAL_SUCCESS, new BatchPublishResult(2, List.of(OK), List.of(BAD), List.of(), false).status());
        assertEquals(BatchStatus.FAILED, new BatchPublishResult(1, List.of(), List.of(BAD), List.of(), false).status());
        // With nothing succeeded or failed and only skips, the status is ALL_SKIPPED rather than
        // FAILED.
        assertEquals(BatchStatus.ALL_SKIPPED, new BatchPublishResult(1, List.of(), List.of(), List.of("x"), false).status());
        // notAttempted comes out as 2 here: total 4 minus 1 succeeded, 0 failed and 1 skipped.
        BatchPublishResult done = new BatchPublishResult(4, List.of(OK), List.of(), List.of("x"), false);
        assertEquals(BatchStatus.SUCCESS, done.status());
        assertEquals(2, done.notAttempted());
    }
}
