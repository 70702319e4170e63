package com.norsavo.updater;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.log4j.Log4j2;

/**
 * Looks for, fetches and starts updates of an installed copy of the program.
 *
 * <p>The running version is the installed copy's, the {@code jpackage.app-version} property that
 * an installed program's launcher sets; without it nothing is offered ({@link CheckResult.NotInstalled}).
 * A version the user skipped is kept in the folder's {@code skipped} file, and installers are
 * fetched into the folder.</p>
 *
 * <p>A release is <b>required</b> when its notes hold a line {@code Minimum version: X} (any
 * case, an optional {@code v} before X) and the running version is below X.</p>
 */
@Log4j2
public final class AppUpdater {

    private static final Pattern MINIMUM =
            Pattern.compile("(?im)^\\s*minimum version:\\s*(v?\\d[0-9A-Za-z.-]*)\\s*$");

    private final String appName;
    private final ReleaseSource source;
    private final Path folder;

    private AppUpdater(String appName, ReleaseSource source, Path folder) {
        this.appName = appName;
        this.source = source;
        this.folder = folder;
    }

    public static Builder builder(String appName) {
        return new Builder(Objects.requireNonNull(appName));
    }

    public String appName() {
        return appName;
    }

    /** Looks at the latest release; never throws. */
    public CheckResult check() {
        String installed = System.getProperty("jpackage.app-version");
        if (installed == null || installed.isBlank()) return new CheckResult.NotInstalled();
        try {
            Version current = Version.parse(installed);
            Release latest = source.latest();
            if (latest.version().compareTo(current) <= 0) return new CheckResult.UpToDate(current);
            Matcher minimum = MINIMUM.matcher(latest.notes());
            boolean required = minimum.find() && current.compareTo(Version.parse(minimum.group(1))) < 0;
            return new CheckResult.Available(latest, current, required);
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
            return new CheckResult.Failed("توقّف البحث عن التحديثات");
        } catch (IOException | RuntimeException failure) {
            // A refused connection carries no message of its own.
            String reason = failure.getMessage() != null ? failure.getMessage()
                    : "تعذّر الاتصال بخادم الإصدارات (" + failure.getClass().getSimpleName() + ")";
            log.warn("Update check failed: {}", reason);
            return new CheckResult.Failed(reason);
        }
    }

    /** Whether the user chose to skip {@code version}. */
    public boolean isSkipped(Version version) {
        try {
            Path file = folder.resolve("skipped");
            return Files.isRegularFile(file)
                    && version.equals(Version.parse(Files.readString(file, StandardCharsets.UTF_8)));
        } catch (IOException | IllegalArgumentException unreadable) {
            return false;
        }
    }

    /** Remembers that the user skipped {@code version}; a later version is offered again. */
    public void skip(Version version) {
        try {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve("skipped"), version.toString(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            log.warn("Could not keep the skipped version {}", version, failure);
        }
    }

    /** This system runs the fetched installer itself: the Windows .exe. */
    public boolean canInstall() {
        return Os.current() == Os.WINDOWS;
    }

    /** This system hands the fetched installer to its opener ({@code xdg-open}, {@code open}). */
    public boolean canOpen() {
        return !canInstall();
    }

    /**
     * Fetches the release's installer for this system into the folder and returns its path.
     *
     * @throws InterruptedIOException when the thread is interrupted meanwhile
     */
    public Path download(Release release, Download.Progress progress) throws IOException {
        Release.Asset asset = release.asset()
                .orElseThrow(() -> new IOException("لا يوجد مثبّت لهذا النظام في الإصدار " + release.version()));
        return source.download(asset, folder, progress);
    }

    /** Hands the installer to the system's opener. */
    public void open(Path installer) throws IOException {
        List<String> command = switch (Os.current()) {
            case WINDOWS -> List.of("explorer", installer.toString());
            case MAC -> List.of("open", installer.toString());
            case LINUX -> List.of("xdg-open", installer.toString());
        };
        Process opener = new ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            // The opener usually returns at once; one that ends with an error found no handler.
            // Windows' explorer answers 1 even when it worked.
            if (opener.waitFor(5, TimeUnit.SECONDS) && opener.exitValue() != 0 && Os.current() != Os.WINDOWS)
                throw new IOException(command.getFirst() + " ended with code " + opener.exitValue());
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the installer; the program is expected to end right after. */
    public void install(Path installer) throws IOException {
        new ProcessBuilder(installer.toString())
                .directory(installer.getParent().toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
    }

    /** Other running copies of this program: processes started by the same command, as name and process id. */
    public List<String> runningAlongside() {
        ProcessHandle self = ProcessHandle.current();
        Optional<String> command = self.info().command();
        if (command.isEmpty()) return List.of();
        return ProcessHandle.allProcesses()
                .filter(other -> other.pid() != self.pid())
                .filter(other -> other.info().command().equals(command)
                        && other.info().arguments().equals(self.info().arguments()))
                .map(other -> appName + " (PID " + other.pid() + ")")
                .toList();
    }

    /** Puts an {@link AppUpdater} together; the source and folder are both needed. */
    public static final class Builder {

        private final String appName;
        private ReleaseSource source;
        private Path folder;

        private Builder(String appName) {
            this.appName = appName;
        }

        public Builder source(ReleaseSource source) {
            this.source = source;
            return this;
        }

        /** Where installers are fetched and the skipped version is kept. */
        public Builder folder(Path folder) {
            this.folder = folder;
            return this;
        }

        public AppUpdater build() {
            return new AppUpdater(appName, Objects.requireNonNull(source, "source"), Objects.requireNonNull(folder, "folder"));
        }
    }
}
