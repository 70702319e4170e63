package com.norsavo.updater;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Where releases are published: the latest release of a GitHub repository, read from
 * {@code GET /repos/{owner}/{repo}/releases/latest} of GitHub's REST API.
 *
 * <p>From the answer it reads {@code tag_name} (the version), {@code body} (the notes),
 * {@code html_url} (the page) and, of each entry in {@code assets}, {@code name},
 * {@code browser_download_url} and {@code size}. The installer is the first asset whose name
 * matches the glob given for this system ({@link #assetFor}), else the one given to
 * {@link #asset}; in a glob {@code *} stands for any run of characters, {@code ?} for one,
 * and {@code {arch}} for the machine's architecture as the JVM names it ({@code os.arch},
 * e.g. {@code amd64}, {@code aarch64}).</p>
 */
public final class ReleaseSource {

    private static final String GITHUB_API = "https://api.github.com";
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final String apiUrl;
    private final String repo;
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)   // GitHub answers a download with a redirect
            .build();
    private String anyOs;
    private final Map<Os, String> perOs = new EnumMap<>(Os.class);

    /** Package-private; allows a different API base URL. */
    ReleaseSource(String apiUrl, String repo) {
        this.apiUrl = apiUrl.replaceAll("/+$", "");
        this.repo = Objects.requireNonNull(repo);
    }

    /** The releases of the GitHub repository {@code owner/repo}. */
    public static ReleaseSource github(String repo) {
        return new ReleaseSource(GITHUB_API, repo);
    }

    /** The installer's name for every system not given its own with {@link #assetFor}. */
    public ReleaseSource asset(String glob) {
        this.anyOs = glob;
        return this;
    }

    /** The installer's name on {@code os}. */
    public ReleaseSource assetFor(Os os, String glob) {
        perOs.put(os, glob);
        return this;
    }

    /** Reads the latest release; its asset is empty when none is published for this system. */
    Release latest() throws IOException, InterruptedException {
        var request = HttpRequest.newBuilder(URI.create(apiUrl + "/repos/" + repo + "/releases/latest"))
                .timeout(TIMEOUT)
                .header("Accept", "application/vnd.github+json")
                .GET().build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200)
            throw new IOException("ردّ خادم الإصدارات بالرمز " + response.statusCode());
        try {
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            Version version = Version.parse(json.get("tag_name").getAsString());
            return new Release(version, text(json, "body"), uri(text(json, "html_url")), pick(json));
        } catch (RuntimeException unreadable) {   // not JSON, not an object, no tag, not a version
            throw new IOException("تعذّرت قراءة بيانات الإصدار: " + unreadable.getMessage(), unreadable);
        }
    }

    private Release.Asset pick(JsonObject release) {
        String glob = perOs.getOrDefault(Os.current(), anyOs);
        if (glob == null || !(release.get("assets") instanceof JsonArray assets)) return null;
        Pattern name = glob(glob.replace("{arch}", System.getProperty("os.arch", "")));
        for (JsonElement element : assets) {
            JsonObject asset = element.getAsJsonObject();
            String assetName = text(asset, "name");
            URI url = uri(text(asset, "browser_download_url"));
            if (assetName != null && url != null && name.matcher(assetName).matches()) {
                long size = asset.get("size") instanceof JsonElement s && s.isJsonPrimitive() ? s.getAsLong() : -1;
                return new Release.Asset(assetName, url, size);
            }
        }
        return null;
    }

    /**
     * Fetches the asset into {@code folder} under its own name, reporting progress, and returns
     * its path. A file already there with the asset's size is taken as fetched before.
     */
    Path download(Release.Asset asset, Path folder, Download.Progress progress) throws IOException {
        // Only the last part of the name, so that a name cannot lead out of the folder.
        Path target = folder.resolve(Path.of(asset.name()).getFileName().toString());
        if (asset.size() > 0 && Files.isRegularFile(target) && Files.size(target) == asset.size()) {
            progress.update(asset.size(), asset.size());
            return target;
        }
        Files.createDirectories(folder);
        Path part = target.resolveSibling(target.getFileName() + ".part");
        var request = HttpRequest.newBuilder(asset.url())
                .timeout(TIMEOUT)
                .header("Accept", "application/octet-stream")
                .GET().build();
        try {
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = response.body()) {
                if (response.statusCode() != 200)
                    throw new IOException("ردّ خادم التنزيل بالرمز " + response.statusCode());
                long total = response.headers().firstValueAsLong("Content-Length").orElse(asset.size());
                copy(in, part, total, progress);
            }
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return target;
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
            throw cancelled(part);
        } catch (IOException failure) {
            // An interrupted read surfaces as a plain IOException with the thread's flag set.
            if (Thread.currentThread().isInterrupted()) throw cancelled(part);
            Files.deleteIfExists(part);
            throw failure;
        }
    }

    private static void copy(InputStream in, Path part, long total, Download.Progress progress) throws IOException {
        long done = 0;
        progress.update(done, total);
        try (OutputStream out = Files.newOutputStream(part)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("cancelled");
                out.write(buffer, 0, n);
                done += n;
                progress.update(done, total);
            }
        }
    }

    private static InterruptedIOException cancelled(Path part) {
        try { Files.deleteIfExists(part); } catch (IOException leftOver) { /* replaced by the next download */ }
        return new InterruptedIOException("تم إلغاء التنزيل");
    }

    /** A glob as a pattern: {@code *} any run of characters, {@code ?} one, the rest as written. */
    private static Pattern glob(String glob) {
        var regex = new StringBuilder();
        for (String piece : glob.split("((?<=[*?])|(?=[*?]))"))
            regex.append(piece.equals("*") ? ".*" : piece.equals("?") ? "." : Pattern.quote(piece));
        return Pattern.compile(regex.toString());
    }

    private static String text(JsonObject json, String field) {
        JsonElement value = json.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static URI uri(String address) {
        if (address == null) return null;
        try { return URI.create(address); } catch (IllegalArgumentException malformed) { return null; }
    }
}
