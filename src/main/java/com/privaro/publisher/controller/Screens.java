package com.privaro.publisher.controller;

import com.privaro.publisher.util.AppWindow;
import com.privaro.publisher.util.LocaleManager;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * Central screen navigation &mdash; the <em>coordinator</em> of the
 * application's top-level screen flow.
 * <p>
 * Owns the full-screen swaps between the setup wizard, the login screen
 * and the dashboard: it constructs the right controller / loads the
 * right FXML, builds a scene through the shared {@link AppWindow},
 * and installs it on the stage.  This is the single place that
 * knows the window geometry, title rules and FXML paths.
 */
public final class Screens {

    private static final String VIEW = "/com/privaro/publisher/view/";

    /** Stateless utility — no instances. */
    private Screens() {
    }

    /**
     * Swaps the stage to the first-run {@link SetupWizard}.
     */
    public static void showSetupWizard(Stage stage) {
        ResourceBundle bundle = LocaleManager.getInstance().getResourceBundle();
        // The wizard builds its own node tree, so no FXML load and no IOException here.
        show(stage, new SetupWizard(stage).root(), bundle.getString("app.title"));
    }

    /**
     * Swaps the stage to the sign-in screen.
     *
     * @throws IOException if {@code login.fxml} cannot be loaded.
     */
    public static void showLogin(Stage stage) throws IOException {
        ResourceBundle bundle = LocaleManager.getInstance().getResourceBundle();
        // The bundle is passed so that %key references in the FXML resolve to the current locale.
        Parent root = new FXMLLoader(Screens.class.getResource(VIEW + "login.fxml"),
                bundle).load();
        show(stage, root, bundle.getString("app.title"));
    }

    /**
     * Swaps the stage to the main {@code dashboard.fxml} and resizes
     * the window to the dashboard's default size.
     *
     * @throws IOException if {@code dashboard.fxml} cannot be loaded.
     */
    public static void showDashboard(Stage stage) throws IOException {
        ResourceBundle bundle = LocaleManager.getInstance().getResourceBundle();
        Parent root = new FXMLLoader(Screens.class.getResource(VIEW + "dashboard.fxml"),
                bundle).load();
        show(stage, root, bundle.getString("dashboard.title"));
        // The dashboard's default window size.
        stage.setWidth(1280);
        stage.setHeight(900);
        stage.centerOnScreen();
    }

    /**
     * Installs {@code root} as the stage scene and applies the locale's
     * orientation. The dashboard's language switch also comes through here.
     */
    static void show(Stage stage, Parent root, String title) {
        Scene scene = AppWindow.createScene(root);
        LocaleManager.getInstance().applyOrientation(scene);
        // Keep the window size on switch: size the new root like the
        // scene it replaces.
        Scene previous = stage.getScene();
        // Size the new root from the outgoing scene only when the stage is already up, there is a
        // previous scene, and the root is a Region that accepts a preferred size.
        if (stage.isShowing() && previous != null
                && scene.getRoot() instanceof Region shell) {
            shell.setPrefSize(previous.getWidth(), previous.getHeight());
        }
        stage.setScene(scene);
        stage.setTitle(title);
    }
}
