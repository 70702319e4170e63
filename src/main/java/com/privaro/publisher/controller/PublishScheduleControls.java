package com.privaro.publisher.controller;

import com.privaro.publisher.util.LocaleManager;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import lombok.extern.log4j.Log4j2;

/**
 * Wrapper around the dashboard's <em>Schedule Publishing</em> control
 * row &mdash; the checkbox, date/time spinners, countdown label and cancel
 * button.
 * <p>
 * Owns the backing {@link ScheduledExecutorService} and the countdown.
 * The scheduler callback hands the fire-off back to the FX thread via
 * {@code Platform.runLater}.
 */
@Log4j2
final class PublishScheduleControls {

    private final ResourceBundle bundle = LocaleManager.getInstance().getResourceBundle();

    private final CheckBox chkSchedule;
    private final DatePicker dpScheduleDate;
    private final Spinner<Integer> spnScheduleHour;
    private final Spinner<Integer> spnScheduleMinute;
    private final Label lblScheduleStatus;
    private final Button btnCancelSchedule;

    /** Invoked on the FX thread when the schedule time arrives. */
    private final Runnable onFire;

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledFuture;
    private Timeline countdownTimeline;

    PublishScheduleControls(CheckBox chkSchedule, DatePicker dpScheduleDate,
            Spinner<Integer> spnScheduleHour, Spinner<Integer> spnScheduleMinute,
            Label lblScheduleStatus, Button btnCancelSchedule, Runnable onFire) {
        this.chkSchedule = chkSchedule;
        this.dpScheduleDate = dpScheduleDate;
        this.spnScheduleHour = spnScheduleHour;
        this.spnScheduleMinute = spnScheduleMinute;
        this.lblScheduleStatus = lblScheduleStatus;
        this.btnCancelSchedule = btnCancelSchedule;
        this.onFire = onFire;

        // Initialize the spinners to sane defaults
        spnScheduleHour.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 23, LocalTime.now().getHour()));
        spnScheduleMinute.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 59, 0));
        dpScheduleDate.setValue(LocalDate.now());

        // Disable the schedule controls by default
        dpScheduleDate.setDisable(true);
        spnScheduleHour.setDisable(true);
        spnScheduleMinute.setDisable(true);

        // Wire the checkbox to enable/disable the controls
        chkSchedule.selectedProperty().addListener((obs, oldVal, enabled) -> {
            dpScheduleDate.setDisable(!enabled);
            spnScheduleHour.setDisable(!enabled);
            spnScheduleMinute.setDisable(!enabled);
        });
    }

    boolean isRequested() {
        return chkSchedule.isSelected();
    }

    /**
     * Reads the user's scheduled date/time from the controls.
     *
     * @return the chosen moment, or {@code null} if no date is selected.
     */
    LocalDateTime scheduledTime() {
        LocalDate date = dpScheduleDate.getValue();
        if (date == null) {
            return null;
        }
        return LocalDateTime.of(date, LocalTime.of(spnScheduleHour.getValue(),
                spnScheduleMinute.getValue()));
    }

    /**
     * Starts the scheduler for the given moment: arms a single scheduled
     * task that runs {@code onFire}, and shows the countdown.
     */
    void schedule(LocalDateTime when) {
        log.info("Scheduling auto-publishing for: {}", when);

        // A new single-thread executor is made on every call. Its daemon thread keeps a pending
        // schedule from holding the JVM open on exit.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread th = new Thread(r, "scheduled-publish");
            th.setDaemon(true);
            return th;
        });

        // Computed once, against the clock at the moment of scheduling. A moment 90 s ahead gives
        // 90000 ms. A moment already past gives a negative delay, which the executor runs at once.
        long delayMillis = Duration.between(LocalDateTime.now(), when).toMillis();
        // The task runs on the scheduler thread, so it only posts onFire to the FX thread and
        // never touches the controls itself.
        scheduledFuture = scheduler.schedule(() -> Platform.runLater(onFire),
                delayMillis, TimeUnit.MILLISECONDS);
        // The pending task still runs after shutdown, and then the thread ends.
        scheduler.shutdown();

        // Lock the whole row, checkbox included, while a schedule is pending.
        setDisabled(true);
        btnCancelSchedule.setVisible(true);
        btnCancelSchedule.setManaged(true);
        startCountdown(when);
    }

    /** Cancels a pending schedule and restores the controls. */
    void cancel() {
        log.info("Publishing schedule cancelled by user");

        // Cancel the scheduled task and stop the scheduler
        if (scheduledFuture != null) {
            // false leaves a running task uninterrupted. Once the task has run, onFire is already
            // queued on the FX thread and this does not withdraw it.
            scheduledFuture.cancel(false);
        }
        if (scheduler != null) {
            // A shut-down executor cannot be reused, so schedule() always builds a fresh one.
            scheduler.shutdownNow();
        }

        stopCountdown();
        setDisabled(false);
    }

    void stopCountdown() {
        if (countdownTimeline != null) {
            countdownTimeline.stop();
            countdownTimeline = null;
        }
        // Also hides the cancel button and clears the text, so this alone returns the row to its
        // idle look.
        btnCancelSchedule.setVisible(false);
        btnCancelSchedule.setManaged(false);
        lblScheduleStatus.setText("");
    }

    /**
     * Enables / disables every control in the row. The date, hour and
     * minute controls stay inert while the checkbox is unticked even
     * when the row itself is enabled.
     */
    void setDisabled(boolean disabled) {
        chkSchedule.setDisable(disabled);
        // The pickers are editable only if the row is enabled and the box is ticked. Ticked but
        // disabled (while a schedule is pending) keeps them inert.
        boolean scheduleActive = chkSchedule.isSelected() && !disabled;
        dpScheduleDate.setDisable(!scheduleActive);
        spnScheduleHour.setDisable(!scheduleActive);
        spnScheduleMinute.setDisable(!scheduleActive);
    }

    private void startCountdown(LocalDateTime target) {
        countdownTimeline = new Timeline(new KeyFrame(javafx.util.Duration.seconds(1.0), e -> updateCountdownLabel(target)));
        countdownTimeline.setCycleCount(Timeline.INDEFINITE);
        countdownTimeline.play();
        // Fill the label now; otherwise it stays blank until the first one-second tick.
        updateCountdownLabel(target);
    }

    private void updateCountdownLabel(LocalDateTime target) {
        Duration remaining = Duration.between(LocalDateTime.now(), target);
        // Once the target has passed, show the "starting" text instead of negative numbers until
        // the owner stops the countdown.
        if (remaining.isNegative()) {
            lblScheduleStatus.setText(bundle.getString("dashboard.schedule.starting"));
            return;
        }
        // toHours() is the total, not a remainder, while the minute and second parts stay in 0–59.
        // For example, 26 h 5 min 3 s shows as 26, 5, 3.
        lblScheduleStatus.setText(MessageFormat.format(bundle.getString("dashboard.schedule.countdown"),
                remaining.toHours(), remaining.toMinutesPart(), remaining.toSecondsPart()));
    }
}
