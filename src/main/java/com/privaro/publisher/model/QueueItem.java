package com.privaro.publisher.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One entry in the publishing queue: a title with its status.
 */
@Getter
@Setter
@NoArgsConstructor
public class QueueItem implements Serializable {

    private String title;
    private QueueItemStatus status;
    private String errorMessage;

    /**
     * Items start as PENDING. The no-arg constructor leaves status null instead.
     */
    public QueueItem(String title) {
        this.title = title;
        this.status = QueueItemStatus.PENDING;
    }
}
