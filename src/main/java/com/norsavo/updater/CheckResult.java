package com.norsavo.updater;

/** What one look at the release feed found. */
public sealed interface CheckResult {

    /** A newer release; {@code required} when the running version may no longer be used (see {@link AppUpdater}). */
    record Available(Release release, Version current, boolean required) implements CheckResult {}

    /** The running version is the latest. */
    record UpToDate(Version current) implements CheckResult {}

    /** Not an installed copy (run from the jar or from classes), so there is nothing to update. */
    record NotInstalled() implements CheckResult {}

    /** The feed could not be read; {@code reason} is never null. */
    record Failed(String reason) implements CheckResult {}
}
