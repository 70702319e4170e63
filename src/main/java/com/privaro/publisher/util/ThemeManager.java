/*
 * Keeps one shared light/dark flag, restores it from user preferences on first use, and switches
 * the JavaFX application-wide stylesheet between AtlantaFX Primer dark and light whenever the flag
 * changes.
 */
package com.privaro.publisher.util;

import atlantafx.base.theme.PrimerDark;
import atlantafx.base.theme.PrimerLight;

import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class ThemeManager {
    private static ThemeManager instance;
    private final Preferences prefs = Preferences.userNodeForPackage(ThemeManager.class);
    private final BooleanProperty darkMode = new SimpleBooleanProperty();
    private static final String THEME_PREF_KEY = "app.theme";

    /**
     * Any stored value other than "dark", including a missing key, gives light mode; the theme is
     * applied directly here because the listener is added afterwards.
     */
    private ThemeManager() {
        // Load saved preference or default
        boolean savedDark = prefs.get(THEME_PREF_KEY, "light").equals("dark");
        darkMode.set(savedDark);
        applyTheme();

        // Reapply the theme whenever the mode changes
        darkMode.addListener((obs, oldVal, newVal) -> applyTheme());
    }

    /**
     * The first call builds the instance, which reads preferences and applies a theme.
     */
    public static ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    /**
     * Setting this property directly restyles the app but does not save the choice.
     */
    public BooleanProperty darkModeProperty() {
        return darkMode;
    }

    public boolean isDarkMode() {
        return darkMode.get();
    }

    /**
     * Persists only after the listener has already restyled the app.
     */
    public void setDarkMode(boolean dark) {
        darkMode.set(dark);
        prefs.put(THEME_PREF_KEY, dark ? "dark" : "light");
    }

    public void toggle() {
        setDarkMode(!isDarkMode());
    }

    private void applyTheme() {
        // Use AtlantaFX themes
        Application.setUserAgentStylesheet(
                isDarkMode() ? new PrimerDark().getUserAgentStylesheet()
                        : new PrimerLight().getUserAgentStylesheet());
    }
}
