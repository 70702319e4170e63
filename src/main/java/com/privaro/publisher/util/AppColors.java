package com.privaro.publisher.util;

/**
 * Shared color literals used from Java code.
 */
public final class AppColors {

    /** Header and window fill in the light theme. */
    public static final String HEADER_LIGHT = "#f6f8fa";

    /** Header and window fill in the dark theme. */
    public static final String HEADER_DARK = "#161b22";

    /**
     * Plain #rrggbb hex strings, the form Color.web accepts.
     */
    public static final String ACCENT = "#1a73e8";

    public static final String SUCCESS = "#34a853";

    public static final String DANGER = "#ea4335";

    public static final String WARNING = "#fbbc04";

    public static final String PURPLE = "#9334e6";

    public static final String GRAY = "#5f6368";

    private AppColors() {
    }
}
