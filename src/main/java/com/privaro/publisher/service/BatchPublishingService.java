package com.privaro.publisher.service;

import com.privaro.publisher.model.BatchPublishResult;
import com.privaro.publisher.model.PublishJob;
import com.privaro.publisher.model.PublishLog;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.model.QueueItemStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lombok.extern.log4j.Log4j2;

/**
 * Runs a batch of titles through the publishing step, one after another, for one target.
 *
 * <p>Every batch is a job in the {@link PublishQueueService}, and each item's outcome is stored
 * as soon as it is known, so a stopped or crashed run can be resumed where it stopped.</p>
 */
@Log4j2
public class BatchPublishingService {

    /** Progress of a run, reported on the thread that runs it. Articles are numbered from 1. */
    public interface ProgressListener {
        void onArticleStarted(int articleNumber, int total, String title);

        void onStage(int articleNumber, int total, ArticlePublishingService.Stage stage);

        void onArticleFinished(int articleNumber, int total, PublishLog result);

        void onArticleSkipped(int articleNumber, int total, String title);

        /** Called once a second of the delay between articles; throwing ends the run as cancelled. */
        void onWaiting(int secondsRemaining) throws InterruptedException;
    }

    /** Publishes one article and returns its log entry, success or failure. */
    @FunctionalInterface
    interface ArticlePublisher {
        PublishLog publish(String title, PublishTarget target, String category,
                           Consumer<ArticlePublishingService.Stage> progress);
    }

    private final PublishQueueService queue;
    private final DuplicateGuard guard;
    private final ArticlePublisher publisher;

    BatchPublishingService(PublishQueueService queue, DuplicateGuard guard, ArticlePublisher publisher) {
        this.queue = queue;
        this.guard = guard;
        this.publisher = publisher;
    }

    /** The service over the program's queue and publishing pipeline, skipping duplicates if configured. */
    public static BatchPublishingService withSharedServices() {
        DuplicateGuard guard = ConfigService.getInstance().isSkipDuplicates()
                ? DuplicateGuard.fromPublishLog() : DuplicateGuard.ALLOW_ALL;
        return new BatchPublishingService(PublishQueueService.getInstance(), guard,
                ArticlePublishingService::publishArticle);
    }

    /** Queues the titles as a new job for the target and runs it. */
    public BatchPublishResult publishAll(List<String> titles, PublishTarget target, String category,
                                         int delaySeconds, ProgressListener listener,
                                         BooleanSupplier cancelled) {
        if (titles == null || titles.isEmpty()) {
            return BatchPublishResult.nothingToPublish();
        }
        PublishJob job = queue.createJob(target, category, titles);
        return run(job, target, delaySeconds, listener, cancelled);
    }

    /** Runs the pending items of a queued job. */
    public BatchPublishResult resumeJob(PublishJob job, PublishTarget target, int delaySeconds,
                                        ProgressListener listener, BooleanSupplier cancelled) {
        return run(job, target, delaySeconds, listener, cancelled);
    }

    private BatchPublishResult run(PublishJob job, PublishTarget target, int delaySeconds,
                                   ProgressListener listener, BooleanSupplier cancelled) {
        List<Integer> pending = new ArrayList<>();
        for (int i = 0; i < job.getItems().size(); i++) {
            if (job.getItems().get(i).getStatus() == QueueItemStatus.PENDING) {
                pending.add(i);
            }
        }
        if (pending.isEmpty()) {
            queue.finish(job.getId());
            return BatchPublishResult.nothingToPublish();
        }

        int total = pending.size();
        List<PublishLog> succeeded = new ArrayList<>();
        List<PublishLog> failed = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        boolean stopped = false;
        boolean interrupted = false;
        boolean publishedBefore = false;

        for (int n = 1; n <= total; n++) {
            int index = pending.get(n - 1);
            String title = job.getItems().get(index).getTitle();
            boolean duplicate = guard.alreadyPublished(title, target);
            // The delay separates two publishes; a skipped title needs no wait.
            if (!duplicate && publishedBefore) {
                try {
                    for (int seconds = delaySeconds; seconds > 0; seconds--) {
                        listener.onWaiting(seconds);
                    }
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted || cancelled.getAsBoolean()) {
                stopped = true;
                break;
            }

            if (duplicate) {
                log.info("Skipping already published title: {}", title);
                queue.updateItem(job.getId(), index, QueueItemStatus.SKIPPED, null);
                skipped.add(title);
                listener.onArticleSkipped(n, total, title);
                continue;
            }

            listener.onArticleStarted(n, total, title);
            int number = n;
            PublishLog result = publisher.publish(title, target, job.getCategory(),
                    stage -> listener.onStage(number, total, stage));
            if (result.isSuccess()) {
                guard.recordPublished(title, target);
                queue.updateItem(job.getId(), index, QueueItemStatus.SUCCEEDED, null);
                succeeded.add(result);
            } else {
                queue.updateItem(job.getId(), index, QueueItemStatus.FAILED, result.getErrorMessage());
                failed.add(result);
            }
            listener.onArticleFinished(n, total, result);
            publishedBefore = true;
        }

        queue.finish(job.getId());
        if (interrupted) {
            // Restored only now: the queue file above is written through an interruptible channel.
            Thread.currentThread().interrupt();
        }
        log.info("Batch for {} ended: {} succeeded, {} failed, {} skipped of {}{}", target.getName(),
                succeeded.size(), failed.size(), skipped.size(), total, stopped ? " (cancelled)" : "");
        return new BatchPublishResult(total, succeeded, failed, skipped, stopped);
    }
}
