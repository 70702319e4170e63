package com.norsavo.updater.fx;

import com.norsavo.updater.AppUpdater;
import com.norsavo.updater.CheckResult;
import com.norsavo.updater.Download;
import com.norsavo.updater.Os;
import com.norsavo.updater.Release;
import com.norsavo.updater.Version;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Offers an update to somebody who didn't ask for one, and does it for them.
 *
 * <pre>
 * var prompt = UpdatePrompt.create(updater, stage)
 *         .language("fa")                  // or let the JVM's locale decide
 *         .checkEvery(Duration.ofHours(6))
 *         .downloadInBackground(true)      // fetch the installer before offering it
 *         .start();
 * // and for one look right away:
 * prompt.checkQuietly();
 * </pre>
 *
 * <p>Looks happen on a background thread; every dialog is shown on the FX
 * thread, and an offer waits until the owner window is showing.</p>
 */
public final class UpdatePrompt {

    /** How long after {@link #start()} the first look happens: not while booting. */
    private static final Duration FIRST_LOOK = Duration.ofSeconds(8);

    private final AppUpdater updater;
    private final Window owner;
    /**
     * Until language() is called, the texts follow the JVM's default locale.
     */
    private Texts texts = Texts.of(Locale.getDefault().getLanguage());
    private Duration interval = Duration.ofHours(6);
    private Runnable exit = UpdatePrompt::closeProgram;
    private boolean enforce;
    private boolean ahead;

    /**
     * Created on first use; stop() sets it back to null, so a later start() or checkQuietly()
     * builds a new one.
     */
    private ScheduledExecutorService background;
    /** Someone is looking at a dialog of ours right now. */
    private boolean showing;
    /** A {@link #checkNow()} is being run, and may not be run twice. */
    private boolean checking;
    /** The version turned down with "later", so that the timer does not offer it again. */
    private Version declined;
    /**
     * At most one listener waits for the owner; it removes itself the first time the owner shows.
     */
    private ChangeListener<Boolean> whenShown;

    private UpdatePrompt(AppUpdater updater, Window owner) {
        this.updater = Objects.requireNonNull(updater);
        // With a null owner, offers are shown at once and the dialogs have no owner.
        this.owner = owner;
    }

    /** Offer updates in front of {@code owner} (which may be null). */
    public static UpdatePrompt create(AppUpdater updater, Window owner) {
        return new UpdatePrompt(updater, owner);
    }

    public UpdatePrompt language(String languageTag) { this.texts = Texts.of(languageTag); return this; }
    public UpdatePrompt checkEvery(Duration interval) {
        // Anything shorter than five minutes is refused with an exception.
        if (interval.compareTo(Duration.ofMinutes(5)) < 0)
            throw new IllegalArgumentException("Looking more often than every five minutes helps nobody");
        this.interval = interval;
        return this;
    }
    /** What to do once the program should end for the update. */
    public UpdatePrompt onExit(Runnable exit) { this.exit = Objects.requireNonNull(exit); return this; }
    /** A required update may not be skipped or refused; refusing ends the program. */
    public UpdatePrompt enforceRequired(boolean enforce) { this.enforce = enforce; return this; }

    /** Download the installer in the background, so that it is ready by the time it is offered. */
    public UpdatePrompt downloadInBackground(boolean ahead) { this.ahead = ahead; return this; }

    // -- the timer ------------------------------------------------------------

    public UpdatePrompt start() {
        // The first look comes eight seconds after start, and each later one comes an interval
        // after the previous look ends, so a slow check never overlaps the next. Calling start()
        // twice schedules two series.
        background().scheduleWithFixedDelay(this::lookQuietly,
                FIRST_LOOK.toMillis(), interval.toMillis(), TimeUnit.MILLISECONDS);
        return this;
    }

    /**
     * Somebody asked, so answer whether or not there is news. The check runs
     * on its own thread; the answer is shown on the FX thread.
     */
    public void checkNow() {
        // showing and checking are plain fields only written on the FX thread, so this is meant to
        // be called there.
        if (showing || checking) return;
        checking = true;
        var fetcher = new Thread(() -> {
            CheckResult result = updater.check();
            // checking is cleared before answer() blocks in its dialog; from then on, showing
            // covers the open dialog.
            Platform.runLater(() -> { checking = false; answer(result); });
        }, "update-check-now");
        fetcher.setDaemon(true);
        fetcher.start();
    }

    /** Look right now, off the FX thread, saying nothing unless there is an update. */
    public void checkQuietly() { background().execute(this::lookQuietly); }

    /** Stop looking and stop fetching. A dialog that is open stays open. */
    public void stop() {
        // shutdownNow interrupts a look in progress, and lookQuietly checks that interrupt before
        // it announces anything.
        if (background != null) { background.shutdownNow(); background = null; }
    }

    private ScheduledExecutorService background() {
        if (background == null)
            background = Executors.newSingleThreadScheduledExecutor(run -> {
                var thread = new Thread(run, "update-check");
                thread.setDaemon(true);
                return thread;
            });
        return background;
    }

    private void lookQuietly() {
        // A scheduled task that throws gets no further runs, so the runtime exceptions caught
        // below keep the timer alive.
        try {
            // Every result except Available, including Failed, passes silently here.
            if (!(updater.check() instanceof CheckResult.Available available)) return;
            // A skipped version is still offered when it is required.
            if (!available.required() && updater.isSkipped(available.release().version())) return;
            // Fetched before anybody has asked for anything: the wait for a
            // download has, by the time "update" is clicked, already happened.
            boolean ready = ahead && updater.canInstall() && fetchedAhead(available.release());
            // Stopped meanwhile: show nothing.
            if (!Thread.currentThread().isInterrupted())
                Platform.runLater(() -> announce(available, ready));
        } catch (RuntimeException ignored) {
            // The next look will try again.
        }
    }

    /** Downloads the installer ahead; false if that failed. */
    private boolean fetchedAhead(Release release) {
        try { updater.download(release, Download.Progress.NONE); return true; }
        catch (IOException | RuntimeException notNow) { return false; }
    }

    /** Shows the offer, or waits until there is a window under it to show it on. */
    private void announce(CheckResult.Available available, boolean ready) {
        // Dropped rather than queued while a dialog is open; the next look offers it again.
        if (showing) return;
        if (!available.required() && available.release().version().equals(declined)) return;
        // The owner is not showing yet: offer once it is.
        if (owner != null && !owner.isShowing()) {
            // While a listener already waits, a newer announcement is dropped, and the first one's
            // result and readiness are kept.
            if (whenShown == null) {
                whenShown = (obs, wasShowing, isShowing) -> {
                    if (isShowing) {
                        owner.showingProperty().removeListener(whenShown);
                        whenShown = null;
                        // Leaves the listener callback before a dialog starts blocking, and runs
                        // announce() again, so showing and declined are checked anew.
                        Platform.runLater(() -> announce(available, ready));
                    }
                };
                owner.showingProperty().addListener(whenShown);
            }
            return;
        }
        offer(available, ready);
    }

    /** Answers a check that was asked for, whatever its result. */
    private void answer(CheckResult result) {
        switch (result) {
            // A check that was asked for never uses an installer fetched ahead.
            case CheckResult.Available available -> offer(available, false);
            case CheckResult.UpToDate upToDate ->
                    message(Alert.AlertType.INFORMATION, texts.upToDate().formatted(upToDate.current()), "");
            case CheckResult.NotInstalled notInstalled ->
                    message(Alert.AlertType.INFORMATION, texts.notInstalled(), "");
            case CheckResult.Failed failed ->
                    message(Alert.AlertType.WARNING, texts.checkFailed(), failed.reason());
        }
    }

    // -- the dialog -----------------------------------------------------------

    private void offer(CheckResult.Available available, boolean ready) {
        Release release = available.release();
        boolean installs = updater.canInstall();
        boolean opens = updater.canOpen();
        Optional<URI> page = release.page();
        boolean required = available.required();
        // An enforced required update can only be taken or end the program.
        boolean onlyWayOn = onlyWayOn(available);

        // The label is chosen in this order: opening the installer, else the page when nothing can
        // be installed, else installing what is ready, else updating.
        ButtonType update = new ButtonType(opens ? texts.downloadInstaller()
                : !installs ? texts.openPage() : ready ? texts.installNow() : texts.updateNow(),
                ButtonBar.ButtonData.OK_DONE);
        ButtonType later = new ButtonType(onlyWayOn ? texts.closeProgram() : texts.later(),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType skip  = new ButtonType(texts.skip(), ButtonBar.ButtonData.LEFT);

        var dialog = new Alert(required ? Alert.AlertType.WARNING : Alert.AlertType.INFORMATION);
        dialog.setTitle(texts.title());
        dialog.setHeaderText((required ? texts.requiredHeader()
                : ready ? texts.readyHeader() : texts.available()).formatted(release.version(), updater.appName()));

        var text = new VBox(8);
        if (required) text.getChildren().add(wrapped(texts.requiredText()));
        text.getChildren().add(wrapped(texts.current().formatted(available.current())));
        if (!release.notes().isBlank())
            text.getChildren().addAll(new Label(texts.whatsNew()), NotesView.of(release.notes(), UpdatePrompt::open));
        if (installs)
            text.getChildren().add(wrapped(texts.willRestart()));
        dialog.getDialogPane().setContent(text);

        List<ButtonType> answers = new ArrayList<>();
        // With no way to install, open or visit the page, there is no update button at all.
        if (installs || opens || page.isPresent()) answers.add(update);
        answers.add(later);
        if (!required) answers.add(skip);
        dialog.getButtonTypes().setAll(answers);
        dress(dialog);

        // showAndWait blocks in a nested event loop. Until it returns, showing keeps timer offers
        // and checkNow away.
        showing = true;
        Optional<ButtonType> chosen = dialog.showAndWait();
        showing = false;

        if (chosen.isPresent() && chosen.get() == update) {
            // Other running copies must be closed first; then offer again.
            List<String> others = installs ? updater.runningAlongside() : List.of();
            if (!others.isEmpty()) {
                message(Alert.AlertType.WARNING, texts.closeOthers(), String.join("\n", others));
                // The warning is followed by the same offer again, as often as others are still
                // running.
                offer(available, ready);
            } else if (!installs && !opens) {
                // The update button is only here when a page is present.
                page.ifPresent(UpdatePrompt::open);
                if (onlyWayOn) close();
            } else {
                download(available);
            }
        } else if (onlyWayOn) {
            close();
        } else if (chosen.isPresent() && chosen.get() == skip) {
            // Skipping is kept by the updater; declined only lasts as long as this prompt.
            updater.skip(release.version());
        } else {
            // "Later": the timer does not offer this version again.
            declined = release.version();
        }
    }

    /** A required update that the program enforces. */
    private boolean onlyWayOn(CheckResult.Available available) {
        return available.required() && enforce;
    }

    /** Stops looking and ends the program. */
    private void close() {
        stop();
        exit.run();
    }

    private void download(CheckResult.Available available) {
        Release release = available.release();
        var cancel = new ButtonType(texts.cancel(), ButtonBar.ButtonData.CANCEL_CLOSE);
        var bar = new ProgressBar(ProgressBar.INDETERMINATE_PROGRESS);
        bar.setPrefWidth(380);
        var status = new Label(" ");
        var progress = new Dialog<ButtonType>();
        progress.setTitle(texts.title());
        progress.setHeaderText(texts.downloading());
        progress.getDialogPane().setContent(new VBox(10, bar, status));
        progress.getDialogPane().getButtonTypes().setAll(cancel);
        dress(progress);

        var worker = new Thread(() -> {
            Path installer;
            try {
                installer = updater.download(release, (done, total) -> Platform.runLater(() -> {
                    // A total of zero or less means the size is unknown, so the bar stays
                    // indeterminate.
                    bar.setProgress(total > 0 ? (double) done / total : ProgressBar.INDETERMINATE_PROGRESS);
                    status.setText(total > 0 ? texts.megabytes().formatted(megabytes(done), megabytes(total)) : " ");
                }));
            } catch (InterruptedIOException cancelled) {
                // Cancelled: an enforced update is offered again.
                if (onlyWayOn(available)) Platform.runLater(() -> offer(available, false));
                return;
            } catch (IOException | RuntimeException failure) {
                Platform.runLater(() -> failed(progress, available, texts.downloadFailed(), failure));
                return;
            }
            // An interrupt can land after the download has finished; checking it here means
            // nothing is installed after a cancel.
            if (Thread.currentThread().isInterrupted()) return;   // cancelled

            // Cannot install here: hand the installer to the system instead.
            if (!updater.canInstall()) {
                boolean opened;
                try { updater.open(installer); opened = true; }
                catch (IOException | RuntimeException noHandler) { opened = false; }
                // A final copy for the lambda.
                boolean worked = opened;
                Platform.runLater(() -> handedOver(progress, available, installer, worked));
                return;
            }

            Platform.runLater(() -> {
                progress.setHeaderText(texts.starting());
                bar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                // Once the installer starts, Cancel no longer has anything to stop.
                progress.getDialogPane().lookupButton(cancel).setDisable(true);
            });
            try { updater.install(installer); }
            catch (IOException | RuntimeException failure) {
                Platform.runLater(() -> failed(progress, available, texts.installFailed(), failure));
                return;
            }
            // The installer takes over; the program ends.
            Platform.runLater(this::close);
        }, "update-download");
        worker.setDaemon(true);

        // Cancelling or closing the dialog interrupts the download.
        progress.getDialogPane().lookupButton(cancel).addEventFilter(ActionEvent.ACTION, e -> worker.interrupt());
        progress.setOnCloseRequest(e -> worker.interrupt());
        // show() does not block, so showing is cleared when the dialog hides rather than after
        // this call.
        progress.setOnHidden(e -> showing = false);
        showing = true;
        progress.show();
        worker.start();
    }

    /** The installer was handed to the system, or could not be. */
    private void handedOver(Dialog<?> progress, CheckResult.Available available, Path installer, boolean opened) {
        // Closing the progress dialog here must not count as a cancel.
        progress.setOnCloseRequest(null);
        progress.close();
        message(Alert.AlertType.INFORMATION,
                opened ? texts.openedInstaller() : texts.openFailed(), "\u202a" + installer + "\u202c");
        // Not offered again by the timer.
        declined = available.release().version();
        if (onlyWayOn(available)) close();
    }

    private void failed(Dialog<?> progress, CheckResult.Available available, String what, Exception failure) {
        Release release = available.release();
        progress.setOnCloseRequest(null);
        progress.close();
        ButtonType open  = new ButtonType(texts.openPage(), ButtonBar.ButtonData.OK_DONE);
        ButtonType close = new ButtonType(texts.cancel(), ButtonBar.ButtonData.CANCEL_CLOSE);
        var dialog = new Alert(Alert.AlertType.ERROR);
        dialog.setTitle(texts.title());
        dialog.setHeaderText(what);
        // getMessage may be null, which is then shown as "null".
        dialog.getDialogPane().setContent(wrapped(String.valueOf(failure.getMessage())));
        // The page button is offered only when the release has a page.
        dialog.getButtonTypes().setAll(release.page().isPresent() ? List.of(open, close) : List.of(close));
        dress(dialog);
        showing = true;
        Optional<ButtonType> chosen = dialog.showAndWait();
        showing = false;
        if (chosen.isPresent() && chosen.get() == open) release.page().ifPresent(UpdatePrompt::open);
        // An enforced update is offered again.
        if (onlyWayOn(available)) offer(available, false);
    }

    private void message(Alert.AlertType type, String header, String body) {
        var dialog = new Alert(type);
        dialog.setTitle(texts.title());
        dialog.setHeaderText(header);
        dialog.getDialogPane().setContent(body.isBlank() ? null : wrapped(body));
        dialog.getButtonTypes().setAll(new ButtonType(texts.ok(), ButtonBar.ButtonData.OK_DONE));
        dress(dialog);
        showing = true;
        dialog.showAndWait();
        showing = false;
    }

    /** Right to left where the language needs it, and the owner's stylesheets and icons so a theme follows along. */
    private void dress(Dialog<?> dialog) {
        dialog.getDialogPane().setNodeOrientation(
                texts.rightToLeft() ? NodeOrientation.RIGHT_TO_LEFT : NodeOrientation.LEFT_TO_RIGHT);
        if (owner == null) return;
        // An owner that is not showing yet is not set as the dialog's owner.
        if (owner.isShowing()) dialog.initOwner(owner);
        if (owner.getScene() != null)
            dialog.getDialogPane().getStylesheets().addAll(owner.getScene().getStylesheets());
        if (owner instanceof Stage stage && dialog.getDialogPane().getScene() != null
                && dialog.getDialogPane().getScene().getWindow() instanceof Stage own)
            own.getIcons().addAll(stage.getIcons());
    }

    private static Label wrapped(String text) {
        var label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(440);
        return label;
    }

    private static String megabytes(long bytes) {
        // 1048576 bytes to a megabyte: 5242880 bytes shows as "5.0". Locale.ROOT keeps the decimal
        // point whatever the locale.
        return String.format(Locale.ROOT, "%.1f", bytes / 1048576.0);
    }

    private static void open(String page) {
        // URI.create throws IllegalArgumentException for a malformed string.
        try { open(URI.create(page)); } catch (IllegalArgumentException badUri) { /* not an address; ignored */ }
    }

    /** Opens https addresses only, with the system's default handler. */
    private static void open(URI page) {
        // A URI without a scheme has a null scheme, which never equals "https".
        if (!"https".equalsIgnoreCase(page.getScheme())) return;
        Os os = Os.current();
        // Windows hands the address to its default handler through rundll32.
        List<String> command = os == Os.WINDOWS ? List.of("rundll32", "url.dll,FileProtocolHandler", page.toString())
                : List.of(os == Os.MAC ? "open" : "xdg-open", page.toString());
        try {
            // Output is discarded so the child never blocks on a full pipe.
            new ProcessBuilder(command)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (IOException ignored) {
            // No handler: nothing to open it with.
        }
    }

    /**
     * Exits JavaFX, and ends the JVM five seconds later in case something
     * still keeps it alive.
     */
    private static void closeProgram() {
        var daemon = new Thread(() -> {
            // An interrupted wait skips the forced exit.
            try { Thread.sleep(5000); } catch (InterruptedException stopped) { return; }
            System.exit(0);
        }, "update-exit");
        daemon.setDaemon(true);
        daemon.start();
        // If the JVM ends first, the daemon thread ends with it.
        Platform.exit();
    }
}
