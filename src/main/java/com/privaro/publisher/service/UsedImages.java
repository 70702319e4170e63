package com.privaro.publisher.service;

import com.privaro.publisher.model.PublishLog;
import com.privaro.publisher.model.PublishTarget;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps automation from reusing a cover photo a blog already shows.
 *
 * <p>One searched topic returns one best-match photo, so without a memory a
 * blog's every article ends up with the same image. This remembers what each
 * blog published instead, and is the single source of truth for which cover
 * photos are taken.
 *
 * <p>"Used" here means successfully published by this app to this blog. The
 * user's own manually posted articles are invisible to us.
 */
public final class UsedImages {

    /**
     * Photo paths picked per target in this process, so picks that have not
     * reached the publish logs yet are not handed out again. {@code select}
     * synchronizes on the per-target set.
     */
    private static final Map<String, Set<String>> RESERVED = new ConcurrentHashMap<>();

    private UsedImages() {
    }

    /**
     * Returns one cover photo for this target, holding it against later calls.
     *
     * <p>{@link Selection} runs while a lock on this target's set is held, so two
     * picks for the same target cannot overlap: the second sees the first's photo
     * in {@code avoid} instead of reading the same pre-pick set. The lock
     * serializes only this target's picks. This guard is in-process only: nothing
     * coordinates across separate app instances sharing a database.
     *
     * @param target    The blog the article publishes to.
     * @param selection The image search; receives this target's used photo paths.
     * @return the selected image URL.
     * @throws IOException if the search itself fails.
     */
    public static String select(PublishTarget target, Selection selection) throws IOException {
        // Without an id there is no history or reservation, so the search sees nothing to avoid
        // and nothing is held.
        if (target == null || target.getId() == null) {
            return selection.pick(Set.of());
        }
        // One set per target id, so every caller for that target locks the same object.
        // Reservations stay until clearReservations.
        Set<String> reserved = RESERVED.computeIfAbsent(target.getId(), id -> ConcurrentHashMap.newKeySet());
        // The lock is held across the whole search, including its network call, so picks for one
        // target wait for each other.
        synchronized (reserved) {
            // Published photos plus those already reserved in this process.
            Set<String> avoid = new HashSet<>(forTarget(target));
            avoid.addAll(reserved);
            String image = selection.pick(avoid);
            String loggable = loggable(image);
            // Only an image that would be logged is reserved, matching what fromLogs later reads
            // back.
            if (loggable != null) {
                // Stored as a key so it compares equal to the paths derived from the logs.
                reserved.add(key(loggable));
            }
            return image;
        }
    }

    /** The search that {@link #select} serializes access to. */
    @FunctionalInterface
    public interface Selection {
        String pick(Set<String> avoid) throws IOException;
    }

    /** Drops every reservation. */
    static void clearReservations() {
        RESERVED.clear();
    }

    /**
     * Photo paths this target has already published as a cover image.
     *
     * @param target The blog the article will publish to.
     * @return set of {@link #key(String)} values; empty when the target is unknown.
     */
    public static Set<String> forTarget(PublishTarget target) {
        if (target == null || target.getId() == null) {
            return Set.of();
        }
        return fromLogs(PublishLogService.getInstance().getLogsByBlog(target.getId()));
    }

    /**
     * Derives used-image paths from a blog's publish history.
     *
     * @param logs publish logs for one blog.
     * @return paths of images from clean {@code SUCCESS} publishes only.
     */
    static Set<String> fromLogs(List<PublishLog> logs) {
        Set<String> keys = new HashSet<>();
        for (PublishLog log : logs) {
            // Only clean SUCCESS publishes with an image count as used.
            if ("SUCCESS".equals(log.getStatus()) && log.getImageUrl() != null) {
                keys.add(key(log.getImageUrl()));
            }
        }
        return keys;
    }

    /**
     * The part of a photo URL that identifies the photo itself.
     *
     * <p>Everything after {@code ?} is transformation parameters, which can
     * differ for the identical photo. Compared in full, a photo would slip past
     * the dedup on a second search.
     *
     * @param url a photo URL as Unsplash returned it.
     * @return the URL up to the first {@code ?}.
     */
    public static String key(String url) {
        int query = url.indexOf('?');
        return query >= 0 ? url.substring(0, query) : url;
    }

    /**
     * The image URL to record on a successful post, or {@code null} to leave none
     * when the image is missing or not an http(s) URL.
     */
    public static String loggable(String imageUrl) {
        // The "http" prefix admits https as well.
        return imageUrl != null && imageUrl.startsWith("http") ? imageUrl : null;
    }
}
