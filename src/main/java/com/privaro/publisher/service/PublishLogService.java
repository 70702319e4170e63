/*
 * Keeps a newest-first history of publish outcomes in one pretty-printed JSON file and answers
 * queries over it. Every operation goes back to the file. The write methods read the whole list
 * through getAllLogs, change it in memory and rewrite it through saveLogs. The query and
 * statistics methods filter a freshly read list. The methods that change the file, and getAllLogs,
 * are synchronized on the one shared instance, so one read-modify-write cannot interleave with
 * another. Failures are logged and swallowed rather than thrown, and LocalDateTimeAdapter gives
 * timestamps an ISO-8601 text form that PublishQueueService reuses.
 */
package com.privaro.publisher.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.privaro.publisher.model.PublishLog;
import com.privaro.publisher.util.AppPaths;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

/**
 * Service for managing publish event logs.
 * Stores logs in a JSON file for persistence.
 */
@Log4j2
public class PublishLogService {

    private static final String LOG_FILE_NAME = "publish_logs.json";
    /**
     * Created eagerly when the class loads; every caller shares it, and the synchronized methods
     * lock on it.
     */
    private static final PublishLogService INSTANCE = new PublishLogService();

    /**
     * Writes LocalDateTime fields through LocalDateTimeAdapter as ISO text; pretty printing keeps
     * the file readable by hand.
     */
    private final Gson gson;
    private final Path logFilePath;

    private PublishLogService() {
        this.gson = new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter())
                .setPrettyPrinting()
                .create();

        // Resolved once here; the file itself need not exist until the first save.
        this.logFilePath = AppPaths.dataFile(LOG_FILE_NAME);

        log.info("PublishLogService initialized. Log file: {}", logFilePath.toAbsolutePath());
    }

    public static PublishLogService getInstance() {
        return INSTANCE;
    }

    // ============================== CRUD OPERATIONS ==============================

    /**
     * Adds a new publish log entry.
     */
    public synchronized void addLog(PublishLog entry) {
        try {
            List<PublishLog> logs = getAllLogs();
            logs.add(0, entry); // Add to beginning (newest first)

            saveLogs(logs);
            log.info("Log added: {} - {}", entry.getStatus(), entry.getTitle());
        } catch (Exception e) {
            // Errors are logged and dropped, so the caller is not told when the entry was not
            // recorded.
            log.error("Failed to add publish log", e);
        }
    }

    /**
     * Copies the social-sharing result ({@code sharedTo} and {@code shareError}) onto
     * the successful log entry with the same post id and blog id.
     */
    public synchronized void updateSharing(PublishLog entry) {
        // Without a post id there is nothing to match on, so the call returns without reading the
        // file.
        if (entry.getPostId() == null) {
            return;
        }
        try {
            List<PublishLog> logs = getAllLogs();
            for (PublishLog existing : logs) {
                // Because entries are stored newest first, the first match is the most recent
                // successful publish of that post; blog ids are compared with Objects.equals, so
                // two null blog ids also match.
                if (existing.isSuccess() && entry.getPostId().equals(existing.getPostId())
                        && Objects.equals(entry.getBlogId(), existing.getBlogId())) {
                    existing.setSharedTo(entry.getSharedTo());
                    existing.setShareError(entry.getShareError());
                    // Saving only on a match leaves the file untouched when no entry is found.
                    saveLogs(logs);
                    return;
                }
            }
            log.warn("No publish log found to record sharing for post {}", entry.getPostId());
        } catch (Exception e) {
            log.error("Failed to record sharing result", e);
        }
    }

    /**
     * Gets all publish logs.
     */
    public synchronized List<PublishLog> getAllLogs() {
        try {
            // A missing file is the normal state before the first log or after clearAllLogs, not
            // an error.
            if (!Files.exists(logFilePath)) {
                log.debug("Log file does not exist yet, returning empty list");
                return new ArrayList<>();
            }

            try (Reader reader = Files.newBufferedReader(logFilePath)) {
                Type listType = new TypeToken<ArrayList<PublishLog>>() {
                }.getType();
                // Gson returns null for an empty file, hence the fallback; the returned list is
                // mutable, so addLog and clearLogsByBlog can edit it before saving.
                List<PublishLog> logs = gson.fromJson(reader, listType);
                return logs != null ? logs : new ArrayList<>();
            }
        } catch (Exception e) {
            log.error("Failed to read publish logs", e);
            // The unreadable file is moved aside, so the next save does not write this empty list
            // over the earlier entries.
            try {
                Files.move(logFilePath, logFilePath.resolveSibling(
                        "publish_logs_corrupted_" + System.currentTimeMillis() + ".json"));
            } catch (IOException moveFailed) {
                log.warn("Failed to move the unreadable publish log aside: {}", moveFailed.getMessage());
            }
            return new ArrayList<>();
        }
    }

    /**
     * Gets logs filtered by blog ID.
     */
    public List<PublishLog> getLogsByBlog(String blogId) {
        // Not synchronized itself; it relies on getAllLogs for a consistent snapshot. blogId must
        // be non-null, since equals is called on it.
        return getAllLogs().stream()
                .filter(log -> blogId.equals(log.getBlogId()))
                .collect(Collectors.toList());
    }

    /**
     * Gets successful publish logs only.
     */
    public List<PublishLog> getSuccessfulLogs() {
        return getAllLogs().stream()
                .filter(PublishLog::isSuccess)
                .collect(Collectors.toList());
    }

    /**
     * Gets failed publish logs only.
     */
    public List<PublishLog> getFailedLogs() {
        return getAllLogs().stream()
                .filter(PublishLog::isFailed)
                .collect(Collectors.toList());
    }

    /**
     * Clears all logs.
     */
    public synchronized void clearAllLogs() {
        try {
            if (Files.exists(logFilePath)) {
                // Deleting rather than writing an empty array makes later reads take the
                // missing-file path in getAllLogs.
                Files.delete(logFilePath);
                log.info("All publish logs cleared");
            }
        } catch (Exception e) {
            log.error("Failed to clear publish logs", e);
        }
    }

    /**
     * Clears logs for a specific blog.
     */
    public synchronized void clearLogsByBlog(String blogId) {
        try {
            List<PublishLog> logs = getAllLogs();
            // If getAllLogs hit an unreadable file it returned an empty list, so this save then
            // writes an empty array.
            logs.removeIf(log -> blogId.equals(log.getBlogId()));
            saveLogs(logs);
            log.info("Cleared logs for blog: {}", blogId);
        } catch (Exception e) {
            log.error("Failed to clear logs for blog: {}", blogId, e);
        }
    }

    /**
     * Gets statistics for publish operations.
     */
    public PublishStatistics getStatistics() {
        List<PublishLog> logs = getAllLogs();

        long successCount = logs.stream().filter(PublishLog::isSuccess).count();
        // Success and failure are counted in separate passes; total is the list size, not
        // successCount plus failedCount.
        long failedCount = logs.stream().filter(PublishLog::isFailed).count();

        return new PublishStatistics(logs.size(), (int) successCount, (int) failedCount);
    }

    // ============================== PRIVATE HELPER METHODS ==============================

    private void saveLogs(List<PublishLog> logs) throws IOException {
        // Writes straight over the log file, truncating it first; the caller passes the whole
        // list, so each call replaces the full history.
        try (Writer writer = Files.newBufferedWriter(logFilePath)) {
            gson.toJson(logs, writer);
        }
    }

    // ============================== INNER CLASSES ==============================

    /**
     * Statistics about publish operations.
     */
    public record PublishStatistics(int total, int successful, int failed) {
        public double getSuccessRate() {
            // For 3 successes out of 4 entries this gives 75.0; the zero check avoids 0 * 100.0 /
            // 0, which would be NaN.
            return total == 0 ? 0 : (successful * 100.0 / total);
        }
    }

    /**
     * Custom TypeAdapter for LocalDateTime serialization.
     */
    static class LocalDateTimeAdapter extends TypeAdapter<LocalDateTime> {
        @Override
        public void write(JsonWriter out, LocalDateTime value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                // LocalDateTime.toString gives ISO-8601 text that LocalDateTime.parse in read
                // accepts back, so values round-trip, including the shorter form toString uses
                // when seconds are zero.
                out.value(value.toString());
            }
        }

        @Override
        public LocalDateTime read(JsonReader in) throws IOException {
            // The JSON null is consumed explicitly so the reader moves past it; a null field
            // round-trips as null.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // A malformed string throws DateTimeParseException, which getAllLogs catches: it moves
            // the file aside and returns an empty list.
            return LocalDateTime.parse(in.nextString());
        }
    }
}
