/*
 * Sets up the main window and starts the app, with an optional background updater. start() first
 * applies the theme, title bar, window setup and icons. It then shows the setup wizard or the
 * login screen, depending on FirstRun, and shows the stage. Unless the system property
 * publisher.portable is "true", it builds an updater and starts a prompt in the current locale's
 * language. A listener keeps that language in step with later locale changes, and the prompt is
 * stored in the stage properties under UpdatePrompt.class. stop() shuts the prompt down if one was
 * created.
 */
package com.privaro.publisher;

import com.norsavo.updater.AppUpdater;
import com.norsavo.updater.Os;
import com.norsavo.updater.ReleaseSource;
import com.norsavo.updater.fx.UpdatePrompt;
import com.privaro.publisher.controller.Screens;
import com.privaro.publisher.service.FirstRun;
import com.privaro.publisher.util.AppIcons;
import com.privaro.publisher.util.AppPaths;
import com.privaro.publisher.util.AppWindow;
import com.privaro.publisher.util.DarkTitleBar;
import com.privaro.publisher.util.LocaleManager;
import com.privaro.publisher.util.ThemeManager;

import java.io.IOException;

import javafx.application.Application;
import javafx.stage.Stage;

public class MainApp extends Application {

    /**
     * Assigned only in the updater branch of start(), so it stays null for portable runs; stop()
     * checks for that.
     */
    private UpdatePrompt updates;

    @Override
    public void start(Stage stage) throws IOException {
        // Initialize theme before the first UI is created
        ThemeManager.getInstance();
        DarkTitleBar.install();
        AppWindow.initialize(stage);

        AppIcons.applyTo(stage);
        stage.setResizable(true);

        // First run shows the setup wizard; every later start begins with login
        if (FirstRun.needsSetup()) {
            Screens.showSetupWizard(stage);
        } else {
            Screens.showLogin(stage);
        }
        // The first screen is shown before the updater is built and started.
        stage.show();

        // Portable installs skip the updater
        if (!Boolean.getBoolean("publisher.portable")) {
            // Background update engine
            AppUpdater updater = AppUpdater.builder("Nova Publisher")
                    .source(ReleaseSource.github("example-dev/publisher")
                            .asset("Nova.Publisher-*.exe")
                            .assetFor(Os.LINUX, "nova-publisher-*-linux-{arch}.deb")
                            .assetFor(Os.MAC, "nova-publisher-*-macos-{arch}.dmg"))
                    .folder(AppPaths.dataDir().resolve("updates"))
                    .build();
            // Follow the active language and update it when the language changes
            LocaleManager locale = LocaleManager.getInstance();
            // The language is set before start() so the prompt begins in the active locale.
            updates = UpdatePrompt.create(updater, stage)
                    .language(locale.getCurrentLocale().getLanguage())
                    .start();
            // The lambda reads the field, so it reaches the prompt that was assigned just above.
            locale.currentLocaleProperty().addListener((obs, oldLocale, newLocale) ->
                    updates.language(newLocale.getLanguage()));
            // Store the prompt in the stage's properties
            stage.getProperties().put(UpdatePrompt.class, updates);
        }
    }

    @Override
    public void stop() {
        if (updates != null) {
            updates.stop();
        }
    }

    /**
     * Same steps as Launcher.main: enable the preview before the toolkit launches.
     */
    public static void main(String[] args) {
        AppWindow.enablePreview();
        launch(args);
    }
}
