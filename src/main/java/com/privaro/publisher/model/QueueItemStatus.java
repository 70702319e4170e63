package com.privaro.publisher.model;

/**
 * Lifecycle status of a single item in the publishing queue.
 */
public enum QueueItemStatus {
    /**
     * QueueItem(String) starts at PENDING, and a no-arg QueueItem holds none of these.
     */
    PENDING, SUCCEEDED, FAILED, SKIPPED
}
