/*
 * Keeps publish jobs and their per-item status in memory and mirrors every change to a JSON file,
 * so an interrupted bulk publish can be picked up again. The list is loaded once when the
 * singleton is built. Every public method is synchronized. Every method that changes the list
 * rewrites the whole file through saveJobs, which writes a temp file and moves it over the old
 * one. An unreadable file is moved aside under a timestamped name and the queue starts empty. Save
 * failures are logged, not thrown, so memory can run ahead of the file.
 */
package com.privaro.publisher.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.privaro.publisher.model.PublishJob;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.model.QueueItem;
import com.privaro.publisher.model.QueueItemStatus;
import com.privaro.publisher.util.AppPaths;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

/**
 * Persists publish jobs so a bulk publish can be resumed after a restart.
 */
@Log4j2
public class PublishQueueService {

    private static final String QUEUE_FILE = "publish_queue.json";
    private static final PublishQueueService INSTANCE = new PublishQueueService();

    private final Gson gson;
    /**
     * The in-memory copy serves every read; the file is read only once, in loadJobs.
     */
    private List<PublishJob> jobs;

    private PublishQueueService() {
        this.gson = new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new PublishLogService.LocalDateTimeAdapter())
                .setPrettyPrinting()
                .create();
        loadJobs();
    }

    public static PublishQueueService getInstance() {
        return INSTANCE;
    }

    private void loadJobs() {
        Path path = AppPaths.dataFile(QUEUE_FILE);

        if (Files.notExists(path)) {
            this.jobs = new ArrayList<>();
            return;
        }

        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);

            // A blank file is treated like a missing one rather than as corrupt, so it is not
            // moved aside.
            if (json == null || json.trim().isEmpty()) {
                this.jobs = new ArrayList<>();
                return;
            }

            Type type = new TypeToken<List<PublishJob>>() {
            }.getType();
            List<PublishJob> loaded = gson.fromJson(json, type);

            this.jobs = loaded != null ? loaded : new ArrayList<>();
        } catch (JsonParseException e) {
            backupCorruptedFile(path);
            this.jobs = new ArrayList<>();
            log.warn("Invalid publish queue file detected and recreated. Reason: {}", e.getMessage());
        } catch (IOException e) {
            // The unreadable file is moved aside, so the next save does not write this empty list
            // over it.
            backupCorruptedFile(path);
            this.jobs = new ArrayList<>();
            log.error("Failed to load the publish queue: {}", e.getMessage());
        }
    }

    private static void backupCorruptedFile(Path original) {
        try {
            if (Files.exists(original)) {
                Path backup = original.resolveSibling(
                        "publish_queue_corrupted_" + System.currentTimeMillis() + ".json");
                // REPLACE_EXISTING covers two backups made in the same millisecond; if the move
                // fails, the bad file stays and the next save overwrites it.
                Files.move(original, backup, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            log.warn("Failed to backup corrupted file, will attempt to create a new one later.");
        }
    }

    private void saveJobs() {
        try {
            Path path = AppPaths.dataFile(QUEUE_FILE);
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }

            // The temp file sits beside the target, so the move stays on one file system; a crash
            // mid-write leaves the previous queue file intact.
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                gson.toJson(jobs, writer);
            }
            // Where the file system cannot move atomically, this throws
            // AtomicMoveNotSupportedException, an IOException, which is logged like any other save
            // failure.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            log.error("Failed to save the publish queue", e);
        }
    }

    // ============================== CRUD OPERATIONS ==============================

    /**
     * Creates a new job for the given target and titles.
     */
    public synchronized PublishJob createJob(PublishTarget target, String category, List<String> titles) {
        // A random UUID gives each job the id that getJob, updateItem and finish look it up by.
        PublishJob job = new PublishJob(UUID.randomUUID().toString(), target, category, titles);
        jobs.add(job);
        saveJobs();
        return job;
    }

    /**
     * Updates a single item within a job and persists the change immediately.
     */
    public synchronized void updateItem(String jobId, int index, QueueItemStatus status, String errorMessage) {
        PublishJob job = getJob(jobId);
        if (job == null) {
            return;
        }
        // index must be within the job's items; an out-of-range value throws before anything is
        // changed or saved.
        QueueItem item = job.getItems().get(index);
        item.setStatus(status);
        item.setErrorMessage(errorMessage);
        // Saving on every item keeps the file in step with each status change, at the cost of a
        // full rewrite per call.
        job.setUpdatedAt(LocalDateTime.now());
        saveJobs();
    }

    /**
     * Removes the job from the queue once it has no pending items.
     */
    public synchronized void finish(String jobId) {
        PublishJob job = getJob(jobId);
        // A job that still has pending items is kept for resuming; the file is saved either way,
        // even when the id is unknown.
        if (job != null && !job.hasPending()) {
            jobs.removeIf(j -> j.getId().equals(jobId));
        }
        saveJobs();
    }

    public synchronized PublishJob getJob(String jobId) {
        return jobs.stream()
                .filter(j -> j.getId().equals(jobId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Jobs that still have pending items.
     */
    public synchronized List<PublishJob> getResumableJobs() {
        // The list is new, but it holds the live job objects, so changes made to them reach the
        // file only with the next save.
        return jobs.stream()
                .filter(PublishJob::hasPending)
                .collect(Collectors.toList());
    }

    /**
     * Total number of pending items across all jobs.
     */
    public synchronized long getPendingCount() {
        return jobs.stream()
                .mapToLong(j -> j.countByStatus(QueueItemStatus.PENDING))
                .sum();
    }

    public synchronized void deleteJob(String jobId) {
        // Saves only when a job was actually removed; an unknown id writes nothing.
        if (jobs.removeIf(j -> j.getId().equals(jobId))) {
            saveJobs();
        }
    }

    public synchronized void clearAllJobs() {
        // Writes an empty array rather than deleting the file, so the next load finds an empty
        // list.
        this.jobs.clear();
        saveJobs();
    }

}
