/*
 * Holds the app's current UI locale, persists its language code in user Preferences, and uses it
 * to pick message strings and the scene text direction. Strings come from the messages bundle for
 * the current locale and fall back to the key itself when the lookup or formatting fails.
 */
package com.privaro.publisher.util;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.NodeOrientation;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Localization manager supporting Arabic and English
 */
public class LocaleManager {

    /**
     * Created on the first getInstance call.
     */
    private static LocaleManager instance;
    private final ObjectProperty<Locale> currentLocale = new SimpleObjectProperty<>();
    private final Preferences prefs = Preferences.userNodeForPackage(LocaleManager.class);

    private static final String LOCALE_PREF_KEY = "app.locale";
    public static final Locale ARABIC = new Locale("ar");
    public static final Locale ENGLISH = Locale.ENGLISH;

    private LocaleManager() {
        // A missing preference defaults to Arabic, and any saved value other than "ar" becomes
        // English.
        String savedLocale = prefs.get(LOCALE_PREF_KEY, "ar");
        currentLocale.set(savedLocale.equals("ar") ? ARABIC : ENGLISH);
    }

    public static LocaleManager getInstance() {
        if (instance == null) {
            instance = new LocaleManager();
        }
        return instance;
    }

    public Locale getCurrentLocale() {
        return currentLocale.get();
    }

    public ObjectProperty<Locale> currentLocaleProperty() {
        return currentLocale;
    }

    public void setLocale(Locale locale) {
        currentLocale.set(locale);
        // Only the language code is stored, so after a restart any locale other than Arabic comes
        // back as ENGLISH.
        prefs.put(LOCALE_PREF_KEY, locale.getLanguage());
    }

    public ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("com.privaro.publisher.i18n.messages", currentLocale.get());
    }

    public String getString(String key) {
        try {
            return getResourceBundle().getString(key);
        } catch (Exception e) {
            // Any failure, such as a missing key, yields the raw key, so an untranslated string
            // shows as its key.
            return key;
        }
    }

    public String getString(String key, Object... args) {
        try {
            String pattern = getResourceBundle().getString(key);
            // The pattern uses String.format specifiers; a format error also falls back to the
            // key.
            return String.format(pattern, args);
        } catch (Exception e) {
            return key;
        }
    }

    public boolean isRTL() {
        // Compares the whole locale, so an Arabic locale with a country set does not count as
        // right-to-left.
        return currentLocale.get().equals(ARABIC);
    }

    public void applyOrientation(Scene scene) {
        if (scene != null) {
            // The direction is read at call time; a scene is not updated by this method when the
            // locale later changes.
            scene.setNodeOrientation(isRTL() ? NodeOrientation.RIGHT_TO_LEFT : NodeOrientation.LEFT_TO_RIGHT);
        }
    }

    public void applyOrientation(Stage stage) {
        if (stage != null && stage.getScene() != null) {
            applyOrientation(stage.getScene());
        }
    }

    public NodeOrientation getOrientation() {
        return isRTL() ? NodeOrientation.RIGHT_TO_LEFT : NodeOrientation.LEFT_TO_RIGHT;
    }
}
