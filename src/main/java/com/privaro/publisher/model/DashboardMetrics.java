/*
 * Builds dashboard figures from publish logs: summarize filters the logs by target and date
 * window, then derives totals, a per-day success and failure chart, and the six newest entries,
 * while successRate turns the counts into a percentage.
 */
package com.privaro.publisher.model;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

public record DashboardMetrics(int total, long successful, long failed, long activeTargets,
                               List<DashboardMetrics.DailyActivity> activity, List<PublishLog> recent) {

    public record DailyActivity(LocalDate date, long successful, long failed) {
    }

    /**
     * Percent of logs that ended as success or failure, so logs in neither state are left out of
     * the divisor; returns 0.0 when none are resolved, e.g. 3 successes and 1 failure give 75.0.
     */
    public double successRate() {
        long resolved = successful + failed;
        return resolved == 0 ? 0.0 : (successful * 100.0) / resolved;
    }

    public static DashboardMetrics summarize(List<PublishLog> logs, LocalDate today, int days, String targetId) {
        if (days < 0) {
            throw new IllegalArgumentException("days must be non-negative");
        }
        // A value of zero means no lower bound; otherwise the window holds that many dates ending
        // today, e.g. days 7 with today the 10th starts on the 4th.
        final LocalDate firstDate = days == 0 ? null : today.minusDays(days - 1L);

        List<PublishLog> filtered = logs.stream()
                .filter(Objects::nonNull)
                .filter(log -> targetId == null || targetId.equals(log.getBlogId()))
                .filter(log -> {
                    if (log.getPublishDate() == null) {
                        // Undated logs count only in the unbounded view.
                        return days == 0;
                    }
                    LocalDate date = log.getPublishDate().toLocalDate();
                    return !date.isAfter(today) && (firstDate == null || !date.isBefore(firstDate));
                })
                .toList();

        // An unbounded view still charts the last seven days.
        int chartDays = days == 0 ? 7 : days;
        LocalDate chartStart = today.minusDays(chartDays - 1L);
        Map<LocalDate, long[]> byDay = new HashMap<>();

        for (PublishLog log : filtered) {
            if (log.getPublishDate() == null) {
                continue;
            }
            LocalDate date = log.getPublishDate().toLocalDate();
            if (!date.isBefore(chartStart) && !date.isAfter(today)) {
                // Index 0 counts successes and index 1 failures; a log in neither state only
                // creates the day's entry, leaving both counts at zero.
                long[] counts = byDay.computeIfAbsent(date, ignored -> new long[2]);
                if (log.isSuccess()) {
                    counts[0]++;
                } else if (log.isFailed()) {
                    counts[1]++;
                }
            }
        }

        List<DailyActivity> activity = IntStream.range(0, chartDays)
                .mapToObj(offset -> {
                    LocalDate date = chartStart.plusDays(offset);
                    long[] counts = byDay.getOrDefault(date, new long[2]);
                    return new DailyActivity(date, counts[0], counts[1]);
                })
                .toList();

        List<PublishLog> recent = filtered.stream()
                .sorted(Comparator.comparing(PublishLog::getPublishDate, Comparator.nullsLast(Comparator.reverseOrder())))
                .limit(6)
                .toList();

        return new DashboardMetrics(
                filtered.size(),
                filtered.stream().filter(PublishLog::isSuccess).count(),
                filtered.stream().filter(PublishLog::isFailed).count(),
                filtered.stream().map(PublishLog::getBlogId).filter(Objects::nonNull).distinct().count(),
                activity,
                recent
        );
    }
}
