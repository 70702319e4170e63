/*
 * Drives the login screen: it shows localized texts, runs the blocking BloggerService login on a
 * background thread, and moves the window to the dashboard on success or shows an error on
 * failure. The click handler disables the button and shows the loading box before the task starts.
 * The task's succeeded and failed handlers, which JavaFX runs on the application thread, undo that
 * state and then either call loadDashboard or fill lblError. A failure that looks like missing
 * OAuth credentials gets its own message, and other failures show the exception text.
 */
package com.privaro.publisher.controller;

import com.privaro.publisher.service.BloggerService;
import com.privaro.publisher.util.LocaleManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class LoginController {

    private final BloggerService bloggerService = BloggerService.getInstance();
    private final LocaleManager localeManager   = LocaleManager.getInstance();

    @FXML private Button btnLogin;
    @FXML private VBox loadingBox;
    @FXML private Label lblError;
    @FXML private Label lblWelcome;
    @FXML private Label lblConnecting;

    /**
     * Replaced on every locale change and read by the failure handler and loadDashboard, so error
     * texts use the language current when the error occurs.
     */
    private ResourceBundle bundle;

    /** Held here because the locale manager holds it only weakly. */
    private ChangeListener<Locale> localeListener;

    @FXML
    public void initialize() {
        log.info("Initializing LoginController");
        bundle = localeManager.getResourceBundle();
        updateTexts();
        // Re-reads the bundle and reapplies texts whenever the locale changes, so the screen can
        // switch language while it is open. The app-wide locale holds the listener weakly, so a
        // login screen that has been replaced is not kept alive by it.
        localeListener = (obs, oldLocale, newLocale) -> {
            log.debug("Locale changed from {} to {}", oldLocale, newLocale);
            bundle = localeManager.getResourceBundle();
            updateTexts();
        };
        localeManager.currentLocaleProperty().addListener(new WeakChangeListener<>(localeListener));
    }

    /**
     * Each label is set only when it was injected, so a layout without one of these controls does
     * not cause a NullPointerException here.
     */
    private void updateTexts() {
        if (lblWelcome != null) {
            lblWelcome.setText(bundle.getString("login.welcome"));
        }
        if (btnLogin != null) {
            btnLogin.setText(bundle.getString("login.button"));
        }
        if (lblConnecting != null) {
            lblConnecting.setText(bundle.getString("login.connecting"));
        }
    }

    @FXML
    public void handleLogin() {
        log.info("User clicked login button");
        // Stays disabled while the task runs so a second login cannot start, and is re-enabled
        // only by the failure handler.
        btnLogin.setDisable(true);
        loadingBox.setVisible(true);
        // Managed as well as visible, so the box takes layout space while shown and gives it back
        // when hidden again.
        loadingBox.setManaged(true);
        lblError.setVisible(false);

        Task<Void> loginTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                log.debug("Starting login process");
                // Any exception thrown here marks the task failed and routes control to the
                // setOnFailed handler instead of setOnSucceeded.
                bloggerService.login();
                log.info("Login successful");
                return null;
            }
        };

        loginTask.setOnSucceeded(e -> {
            log.info("Login task succeeded, loading dashboard");
            loadingBox.setVisible(false);
            loadingBox.setManaged(false);
            loadDashboard();
        });

        loginTask.setOnFailed(e -> {
            Throwable ex = loginTask.getException();
            log.error("Login failed", ex);
            loadingBox.setVisible(false);
            loadingBox.setManaged(false);
            btnLogin.setDisable(false);
            lblError.setVisible(true);
            if (isMissingCredentials(ex)) {
                lblError.setText(bundle.getString("login.missing.credentials"));
            } else {
                // Picks the text shown to the user: a message-less NullPointerException gives
                // "NullPointerException", a null exception gives "Unknown error", and otherwise
                // the exception's own message is used as the argument of the login.failed pattern.
                String safeMsg = (ex != null && ex.getMessage() != null && !ex.getMessage().isBlank())
                        ? ex.getMessage()
                        : (ex != null ? ex.getClass().getSimpleName() : "Unknown error");
                lblError.setText(localeManager.getString("login.failed", safeMsg));
            }
        });

        // Both handlers are attached before the thread starts, so the task's outcome always
        // reaches one of them.
        new Thread(loginTask).start();
    }

    /** اكتشف سريعاً ما إذا كان السبب غياب طبقة اعتماد Google (credentials.json). */
    private boolean isMissingCredentials(Throwable t) {
        if (t == null) return false;
        // The top-level exception also matches on "Resource not found"; the cause loop below
        // checks only the other three phrases.
        if (t instanceof FileNotFoundException) return true;
        String msg = t.getMessage();
        if (msg != null) {
            if (msg.contains("OAuth credentials not found")) return true;
            if (msg.contains("credentials.json")) return true;
            if (msg.contains("client_secret.json")) return true;
            if (msg.contains("Resource not found")) return true;
        }
        // Walks the cause chain and stops at the end of the chain or at a cause that refers back
        // to the original throwable.
        for (Throwable c = t.getCause(); c != null && c != t; c = c.getCause()) {
            if (c instanceof FileNotFoundException) return true;
            String m = c.getMessage();
            if (m != null && (m.contains("OAuth credentials not found")
                    || m.contains("credentials.json")
                    || m.contains("client_secret.json"))) {
                return true;
            }
        }
        return false;
    }

    /** المتابعة بدون تسجيل دخول Google. */
    @FXML
    public void handleContinueWithoutGoogle() {
        log.info("User continued without signing in to Google");
        // Login is cancelled before leaving the login screen without Google.
        bloggerService.cancelLogin();
        loadDashboard();
    }

    /** يفتح معالج الإعداد. */
    @FXML
    public void handleSetupWizard() {
        // The window that owns the setup wizard is taken from the scene of the login button.
        Screens.showSetupWizard((Stage) btnLogin.getScene().getWindow());
    }

    private void loadDashboard() {
        try {
            log.debug("Loading dashboard view");
            Screens
                    .showDashboard((Stage) btnLogin.getScene().getWindow());
            log.info("Dashboard loaded successfully");
        } catch (IOException e) {
            log.error("Failed to load dashboard", e);
            lblError.setText(bundle.getString("login.error.ui"));
            lblError.setVisible(true);
        }
    }
}
