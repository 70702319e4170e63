package com.norsavo.updater;

import java.util.Locale;

/** The operating systems an installer is published for. */
public enum Os {
    WINDOWS, MAC, LINUX;

    /** The system this program runs on, from {@code os.name}; anything neither Windows nor macOS counts as Linux. */
    public static Os current() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) return WINDOWS;
        if (name.startsWith("mac") || name.contains("darwin")) return MAC;
        return LINUX;
    }
}
