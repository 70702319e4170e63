/*
 * Runs BatchPublishingService over the real PublishQueueService with a stub publisher. It checks
 * results, listener events in order, per-item queue statuses, cancellation, resume and the
 * countdown between articles. Each run creates a queued job for a fresh random target. The
 * listener captures that job the first time an article starts, so the tests can read its items and
 * dropJob can delete it. A job left with nothing pending is gone from the queue, so getJob then
 * returns null.
 */
package com.privaro.publisher.service;

import com.privaro.publisher.model.BatchPublishResult;
import com.privaro.publisher.model.BatchStatus;
import com.privaro.publisher.model.PublishJob;
import com.privaro.publisher.model.PublishLog;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.model.QueueItem;
import com.privaro.publisher.model.QueueItemStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import static com.privaro.publisher.model.QueueItemStatus.FAILED;
import static com.privaro.publisher.model.QueueItemStatus.PENDING;
import static com.privaro.publisher.model.QueueItemStatus.SKIPPED;
import static com.privaro.publisher.model.QueueItemStatus.SUCCEEDED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BatchPublishingServiceTest {

    /**
     * The queue is a shared singleton; the random target id keeps this test's jobs apart from any
     * others.
     */
    private final PublishQueueService queue = PublishQueueService.getInstance();
    private final PublishTarget target =
            PublishTarget.ofBlogger("blog-" + UUID.randomUUID(), "Test blog", "https://blog.example");
    /** What the listener heard, in order. */
    private final List<String> events = new ArrayList<>();
    /** The job the run created, caught when its first article starts. */
    private final AtomicReference<PublishJob> job = new AtomicReference<>();

    /**
     * Records each callback as a line of text so one assertion can check the full order; its
     * onWaiting never throws, so a delay never stops the run.
     */
    private final BatchPublishingService.ProgressListener listener = new BatchPublishingService.ProgressListener() {
        @Override
        public void onArticleStarted(int n, int total, String title) {
            // The job is looked up only on the first start, as the resumable job for this target;
            // if none exists then, orElseThrow fails the test.
            if (job.get() == null) {
                job.set(queue.getResumableJobs().stream()
                        .filter(j -> j.getTargetId().equals(target.getId())).findFirst().orElseThrow());
            }
            events.add("start " + n + "/" + total + " " + title);
        }

        @Override
        public void onStage(int n, int total, ArticlePublishingService.Stage stage) {
            events.add("stage " + n + "/" + total + " " + stage);
        }

        @Override
        public void onArticleFinished(int n, int total, PublishLog result) {
            events.add("finish " + n + "/" + total + " " + result.getStatus());
        }

        @Override
        public void onArticleSkipped(int n, int total, String title) {
            events.add("skip " + n + "/" + total + " " + title);
        }

        @Override
        public void onWaiting(int secondsRemaining) throws InterruptedException {
            events.add("wait " + secondsRemaining);
        }
    };

    /** Publishes every title except "Beta", which fails; nothing leaves the machine. */
    private final BatchPublishingService service = new BatchPublishingService(queue,
            DuplicateGuard.fromPublishLog(), (title, t, category, progress) -> {
                // The stub reports one stage and returns a log with no network call; only the
                // title Beta fails, with the message boom.
                progress.accept(ArticlePublishingService.Stage.PUBLISHING);
                return title.equals("Beta")
                        ? PublishLog.failure(title, t.getName(), t.getId(), category, "boom")
                        : PublishLog.success(title, t.getName(), t.getId(), "id-" + title, "https://blog.example/" + title, category);
            });

    @AfterEach
    void dropJob() {
        if (job.get() != null) {
            queue.deleteJob(job.get().getId());
        }
    }

    @Test
    void runPublishesFailsAndSkipsDuplicates() {
        // The third title differs from the first only in case and a trailing space and is skipped
        // as a duplicate, yet total still counts it.
        BatchPublishResult result = service.publishAll(List.of("Alpha", "Beta", "alpha "), target, "News",
                1, listener, () -> false);

        assertEquals(3, result.total());
        assertEquals(List.of("Alpha"), result.succeeded().stream().map(PublishLog::getTitle).toList());
        assertEquals(List.of("Beta"), result.failedTitles());
        assertEquals(List.of("alpha "), result.skipped());
        assertEquals(BatchStatus.PARTIAL_SUCCESS, result.status());
        // A one-second delay gives a single wait 1 between the first two articles; the skipped
        // third title is announced with no wait before it.
        assertEquals(List.of(
                "start 1/3 Alpha", "stage 1/3 PUBLISHING", "finish 1/3 SUCCESS",
                "wait 1",
                "start 2/3 Beta", "stage 2/3 PUBLISHING", "finish 2/3 FAILED",
                "skip 3/3 alpha "), events);
        assertEquals(List.of(SUCCEEDED, FAILED, SKIPPED), statuses());
        // The failure message from the stub log is stored on the second queue item.
        assertEquals("boom", job.get().getItems().get(1).getErrorMessage());
        // Nothing is left pending, so the job has left the queue.
        assertNull(queue.getJob(job.get().getId()));
    }

    @Test
    void cancelLeavesTheRestPendingAndResumeFinishesThem() {
        // The cancel check turns true once the first article has finished, so the run stops before
        // the second.
        BatchPublishResult first = service.publishAll(List.of("One", "Two", "Three"), target, "News",
                0, listener, () -> events.contains("finish 1/3 SUCCESS"));

        assertTrue(first.cancelled());
        // Two of the three titles were never tried, and both stay pending in the stored job.
        assertEquals(2, first.notAttempted());
        assertEquals(List.of(SUCCEEDED, PENDING, PENDING), statuses());
        PublishJob queued = queue.getJob(job.get().getId());
        assertEquals(2, queued.countByStatus(PENDING));

        events.clear();
        // The resume works on the pending items only, so numbering restarts at 1 of 2 and the
        // published title is not sent again.
        BatchPublishResult resumed = service.resumeJob(queued, target, 0, listener, () -> false);

        assertEquals(2, resumed.total());
        assertEquals(BatchStatus.SUCCESS, resumed.status());
        assertEquals(List.of("start 1/2 Two", "start 2/2 Three"),
                events.stream().filter(e -> e.startsWith("start")).toList());
        // After the resume all three items read as succeeded, and the job has left the queue.
        assertEquals(List.of(SUCCEEDED, SUCCEEDED, SUCCEEDED), statuses());
        assertNull(queue.getJob(queued.getId()));
    }

    @Test
    void countdownBetweenArticlesAndStopDuringIt() {
        List<Integer> countdown = new ArrayList<>();
        // Stops the run by throwing InterruptedException from the countdown once one second
        // remains.
        BatchPublishingService.ProgressListener stopAtOne = new DelegatingListener() {
            @Override
            public void onWaiting(int secondsRemaining) throws InterruptedException {
                countdown.add(secondsRemaining);
                if (secondsRemaining == 1) {
                    throw new InterruptedException("stop");
                }
            }
        };

        // A three-second delay counts down 3, 2, 1 after the first article; the interrupt at 1
        // cancels the run and leaves the second title pending.
        BatchPublishResult result = service.publishAll(List.of("One", "Two"), target, "News",
                3, stopAtOne, () -> false);
        Thread.interrupted(); // the service hands the interrupt back; clear it for the next test

        assertEquals(List.of(3, 2, 1), countdown);
        assertTrue(result.cancelled());
        assertEquals(List.of(SUCCEEDED, PENDING), statuses());
    }

    /** Passes everything but the countdown on to the recording listener. */
    private abstract class DelegatingListener implements BatchPublishingService.ProgressListener {
        /**
         * Each method forwards to the recording listener so events still fill in; subclasses
         * supply onWaiting.
         */
        @Override public void onArticleStarted(int n, int total, String title) { listener.onArticleStarted(n, total, title); }
        @Override public void onStage(int n, int total, ArticlePublishingService.Stage stage) { listener.onStage(n, total, stage); }
        @Override public void onArticleFinished(int n, int total, PublishLog result) { listener.onArticleFinished(n, total, result); }
        @Override public void onArticleSkipped(int n, int total, String title) { listener.onArticleSkipped(n, total, title); }
    }

    private List<QueueItemStatus> statuses() {
        // Reads the statuses from the job caught at the first article start, in the order of its
        // items.
        return job.get().getItems().stream().map(QueueItem::getStatus).toList();
    }
}
