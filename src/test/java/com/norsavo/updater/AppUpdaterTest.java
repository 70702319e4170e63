/*
 * Tests the updater against releases served by a local MockWebServer, with the installed version
 * taken from the jpackage.app-version system property, set to 1.2.0 before each test and cleared
 * after it. The helper updater points at a fresh temporary folder and an API base URL, and feed
 * queues one release reply with three assets. The check runs first and reaches a result:
 * available, up to date, not installed or failed. Its Release can then be downloaded into the
 * folder. Each queued reply answers exactly one request, so the number and order of enqueue calls
 * must match the calls each test makes.
 */
package com.norsavo.updater;

import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.jupiter.api.Assertions.*;

class AppUpdaterTest {

    /**
     * The JVM's own architecture, so that one asset's name matches the {arch} pattern on whatever
     * machine runs the tests.
     */
    private static final String ARCH = System.getProperty("os.arch");

    @TempDir Path folder;
    private final MockWebServer server = new MockWebServer();

    @BeforeEach
    void installed() {
        System.setProperty("jpackage.app-version", "1.2.0");
    }

    @AfterEach
    void close() throws Exception {
        System.clearProperty("jpackage.app-version");
        server.close();
    }

    /**
     * Two patterns: a general one and one for the current OS with {arch} in it; every test expects
     * the arch-specific pkg, so the OS pattern is preferred even though the exe also matches.
     */
    private AppUpdater updater(String apiUrl) {
        return AppUpdater.builder("Test App")
                .source(new ReleaseSource(apiUrl, "owner/app")
                        .asset("app-*.exe")
                        .assetFor(Os.current(), "app-*-{arch}.pkg"))
                .folder(folder)
                .build();
    }

    private void feed(String tag, String notes) {
        // Size 5 matches the five-byte body that the download test serves.
        String asset = "{\"name\":\"%s\",\"browser_download_url\":\"%s\",\"size\":5}";
        // %1$s reuses the tag for the page link without moving the ordinary %s count, so the five
        // %s take tag, notes, then the three assets; null notes become JSON null, and an escaped
        // \n in the notes reaches the JSON as a newline escape.
        server.enqueue(new MockResponse().setBody("""
                {"tag_name":"%s","body":%s,"html_url":"https://example.org/releases/%1$s","assets":[%s,%s,%s]}"""
                .formatted(tag, notes == null ? "null" : "\"" + notes + "\"",
                        asset.formatted("app-1.3.0.exe", server.url("/exe")),
                        asset.formatted("app-1.3.0-other.pkg", server.url("/other")),
                        asset.formatted("app-1.3.0-" + ARCH + ".pkg", server.url("/download/app.pkg")))));
    }

    @Test
    void versionsParseFromTagsAndOrder() {
        // A leading v is dropped, a missing patch part counts as zero, and parts compare as
        // numbers, so 1.10.0 ranks above 1.9.9.
        assertEquals("1.2.3", Version.parse("v1.2.3").toString());
        assertEquals(Version.parse("1.2"), Version.parse("v1.2.0"));
        assertTrue(Version.parse("1.10.0").compareTo(Version.parse("1.9.9")) > 0);
        // A pre-release sits just below its own release but still above any lower version.
        assertTrue(Version.parse("2.0.0-beta").compareTo(Version.parse("2.0.0")) < 0);
        assertTrue(Version.parse("2.0.0-beta").compareTo(Version.parse("1.9")) > 0);
        assertThrows(IllegalArgumentException.class, () -> Version.parse("latest"));
    }

    @Test
    void newerReleaseIsAvailableWithNotesAndThisSystemsInstaller() throws Exception {
        feed("v1.3.0", "## Fixes\\nMinimum version: 1.2.5");

        // With the base ending in /api/, the release path is appended to it, as the request line
        // below shows.
        var result = assertInstanceOf(CheckResult.Available.class, updater(server.url("/api/").toString()).check());

        assertEquals("GET /api/repos/owner/app/releases/latest HTTP/1.1", server.takeRequest().getRequestLine());
        assertEquals(Version.parse("1.3.0"), result.release().version());
        assertEquals(Version.parse("1.2.0"), result.current());
        assertEquals("## Fixes\nMinimum version: 1.2.5", result.release().notes());
        assertEquals("https://example.org/releases/v1.3.0", result.release().page().orElseThrow().toString());
        assertEquals("app-1.3.0-" + ARCH + ".pkg", result.release().asset().orElseThrow().name());
        // The running 1.2.0 is below the release's minimum.
        assertTrue(result.required());
    }

    @Test
    void sameVersionIsUpToDate() {
        feed("v1.2.0", null);
        // A release equal to the installed 1.2.0 gives UpToDate rather than Available.
        var result = assertInstanceOf(CheckResult.UpToDate.class, updater(server.url("/").toString()).check());
        assertEquals("1.2.0", result.current().toString());
    }

    @Test
    void withoutAnInstalledVersionNothingIsLookedFor() {
        System.clearProperty("jpackage.app-version");
        assertInstanceOf(CheckResult.NotInstalled.class, updater(server.url("/").toString()).check());
        // Zero requests: without an installed version the feed is never fetched.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    void badStatusAndUnreachableFeedFail() throws Exception {
        // An error status gives a Failed result whose reason names the code, not an exception.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{\"message\":\"Not Found\"}"));
        var notFound = assertInstanceOf(CheckResult.Failed.class, updater(server.url("/").toString()).check());
        assertTrue(notFound.reason().contains("404"), notFound.reason());

        String gone = server.url("/").toString();
        // After shutdown the port refuses connections, and that too ends in Failed with a
        // non-empty reason.
        server.shutdown();
        var unreachable = assertInstanceOf(CheckResult.Failed.class, updater(gone).check());
        assertFalse(unreachable.reason().isBlank());
    }

    @Test
    void skippedVersionIsKeptAcrossInstances() {
        // The skip is given as v1.3.0 and checked as 1.3.0, so skipping matches the parsed
        // version, and a second updater built on the same folder still sees it.
        updater("http://localhost/").skip(Version.parse("v1.3.0"));
        AppUpdater later = updater("http://localhost/");
        assertTrue(later.isSkipped(Version.parse("1.3.0")));
        assertFalse(later.isSkipped(Version.parse("1.3.1")));
    }

    @Test
    void downloadFetchesTheInstallerIntoTheFolderWithProgress() throws Exception {
        feed("v1.3.0", "");
        // The second queued reply is the installer's body, fetched after the check.
        server.enqueue(new MockResponse().setBody("12345"));
        AppUpdater updater = updater(server.url("/").toString());
        Release release = assertInstanceOf(CheckResult.Available.class, updater.check()).release();
        List<long[]> progress = new ArrayList<>();

        Path installer = updater.download(release, (done, total) -> progress.add(new long[] {done, total}));

        assertEquals(folder.resolve("app-1.3.0-" + ARCH + ".pkg"), installer);
        assertEquals("12345", Files.readString(installer));
        // The last progress report is 5 of 5, the asset's declared size.
        assertArrayEquals(new long[] {5, 5}, progress.getLast());
        // The first request was the release check; the second went to the chosen asset's URL.
        server.takeRequest();
        assertEquals("/download/app.pkg", server.takeRequest().getPath());
        // Fetched already: taken from the folder without asking again.
        assertEquals(installer, updater.download(release, Download.Progress.NONE));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    void interruptedDownloadThrowsAndLeavesNothing() throws Exception {
        feed("v1.3.0", "");
        AppUpdater updater = updater(server.url("/").toString());
        Release release = assertInstanceOf(CheckResult.Available.class, updater.check()).release();
        // The thread is interrupted before download starts, so download must throw
        // InterruptedIOException.
        Thread.currentThread().interrupt();
        try {
            assertThrows(InterruptedIOException.class, () -> updater.download(release, Download.Progress.NONE));
        } finally {
            // Clears the interrupt flag so it cannot leak into later tests on this thread.
            Thread.interrupted();
        }
        // The folder is empty afterwards: an interrupted download leaves no partial file.
        try (var files = Files.list(folder)) {
            assertEquals(0, files.count());
        }
    }
}
