package com.norsavo.updater;

/** Reporting on an installer being fetched. */
public final class Download {

    private Download() {}

    /** Told the bytes fetched so far and the total, which is zero or less when the size is unknown. */
    @FunctionalInterface
    public interface Progress {

        /** Reports nothing. */
        Progress NONE = (done, total) -> {};

        void update(long done, long total);
    }
}
