package com.norsavo.updater;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/** A published release: its version, its notes, its page, and the installer for this system. */
public final class Release {

    /** An installer file attached to a release; a size of zero or less is unknown. */
    record Asset(String name, URI url, long size) {}

    private final Version version;
    private final String notes;
    private final URI page;
    private final Asset asset;

    /** {@code page} and {@code asset} may be null: no page, or no installer for this system. */
    Release(Version version, String notes, URI page, Asset asset) {
        this.version = Objects.requireNonNull(version);
        this.notes = notes == null ? "" : notes;
        this.page = page;
        this.asset = asset;
    }

    public Version version() { return version; }

    /** The release notes in Markdown; empty when there are none, never null. */
    public String notes() { return notes; }

    /** The release's web page. */
    public Optional<URI> page() { return Optional.ofNullable(page); }

    /** The installer for this system. */
    Optional<Asset> asset() { return Optional.ofNullable(asset); }
}
