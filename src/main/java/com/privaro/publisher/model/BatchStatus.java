package com.privaro.publisher.model;

/** The outcome of a batch publish, derived from its {@link BatchPublishResult}. */
public enum BatchStatus {
    /** No topics were selected for this run. */
    NOTHING_TO_PUBLISH,
    /** The run finished with no failures. */
    SUCCESS,
    /** Every selected topic was skipped — nothing was published this run. */
    ALL_SKIPPED,
    /** Some topics published and at least one failed. */
    PARTIAL_SUCCESS,
    /** Every attempted topic failed. */
    FAILED,
    /** A cancellation request stopped the run partway through. */
    CANCELLED
}
