/*
 * Exercises DashboardMetrics.summarize over a fixed set of publish logs, checking the totals for a
 * day window, the per-day activity chart, and the all-time view filtered to one blog.
 */
package com.privaro.publisher.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class DashboardMetricsTest {

    private static final LocalDate TODAY = LocalDate.of(2026, 3, 10);

    /**
     * Builds a success or failure log for the given blog, dated daysAgo days before TODAY at noon;
     * a negative daysAgo leaves the date null.
     */
    private static PublishLog log(String blog, int daysAgo, boolean success) {
        PublishLog log = success ? PublishLog.success("t", blog, blog, "p", "u", null)
                : PublishLog.failure("t", blog, blog, null, "e");
        log.setPublishDate(daysAgo < 0 ? null : TODAY.minusDays(daysAgo).atTime(12, 0));
        return log;
    }

    @Test
    void summarizesTheWindowAndChartsEachDay() {
        // Of six logs, three fall inside the last seven days; the one exactly seven days back is
        // outside the window, and the two undated ones are left out of it.
        List<PublishLog> logs = List.of(log("a", 0, true), log("a", 0, true), log("b", 2, false),
                log("a", 7, true), log("a", -1, true), log("a", -5, true));
        DashboardMetrics week = DashboardMetrics.summarize(logs, TODAY, 7, null);
        assertEquals(3, week.total());
        assertEquals(2, week.successful());
        assertEquals(1, week.failed());
        assertEquals(2, week.activeTargets());
        // Two successes out of three give 66.67 percent, and the two blogs a and b count as two
        // active targets.
        assertEquals(66.67, week.successRate(), 0.01);
        assertEquals(7, week.activity().size());
        // The chart runs oldest to newest, so index 6 is today and index 4 is two days ago.
        assertEquals(new DashboardMetrics.DailyActivity(TODAY, 2, 0), week.activity().get(6));
        assertEquals(new DashboardMetrics.DailyActivity(TODAY.minusDays(2), 0, 1), week.activity().get(4));

        // A window of 0 means all time: filtered to blog a it counts that blog's five logs,
        // undated ones included, while the chart still has seven days and the recent list puts an
        // undated log at index 3, after the three dated ones.
        DashboardMetrics allTime = DashboardMetrics.summarize(logs, TODAY, 0, "a");
        assertEquals(5, allTime.total());
        assertEquals(7, allTime.activity().size());
        assertEquals(null, allTime.recent().get(3).getPublishDate());
        assertThrows(IllegalArgumentException.class, () -> DashboardMetrics.summarize(logs, TODAY, -1, null));
    }
}
