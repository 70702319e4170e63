/*
 * Records a target's id, name and platform when the job is created, turns each title into a queue
 * item, and answers progress queries by scanning those items' statuses.
 */
package com.privaro.publisher.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * A batch-publish job: one target, one category, an ordered set of titles to process.
 */
public class PublishJob implements Serializable {
    @Getter
    @Setter
    private String id;
    @Getter
    @Setter
    private String targetId;
    @Getter
    @Setter
    private String targetName;
    @Getter
    @Setter
    private PublishPlatform platform;
    @Getter
    @Setter
    private String category;
    @Getter
    @Setter
    private List<QueueItem> items;
    @Getter
    @Setter
    private LocalDateTime createdAt;
    @Getter
    @Setter
    private LocalDateTime updatedAt;

    /**
     * Leaves items null, so hasPending, countByStatus and total fail until setItems is called.
     */
    public PublishJob() {
    }

    /**
     * Copies the target's fields rather than keeping the target, and gives createdAt and updatedAt
     * the same instant; titles keep their order, duplicates included.
     */
    public PublishJob(String id, PublishTarget target, String category, List<String> titles) {
        this.id = id;
        this.targetId = target.getId();
        this.targetName = target.getName();
        this.platform = target.getPlatform();
        this.category = category;
        this.items = titles.stream().map(QueueItem::new).collect(Collectors.toList());
        this.createdAt = LocalDateTime.now();
        this.updatedAt = this.createdAt;
    }

    /**
     * Returns false once no item is PENDING, including for a job with no items.
     */
    public boolean hasPending() {
        return items.stream().anyMatch(i -> i.getStatus() == QueueItemStatus.PENDING);
    }

    public long countByStatus(QueueItemStatus status) {
        return items.stream().filter(i -> i.getStatus() == status).count();
    }

    public int total() {
        return items.size();
    }
}
