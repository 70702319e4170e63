/*
 * Maintains the list of saved WordPress sites behind an FXML form: initialize loads the list from
 * WordPressSiteService and fills the form whenever a site is selected. Add, update and the
 * connection test each normalize the URL, require every field to be non-empty, reject a URL that
 * WordPressService.isSecureUrl refuses, and write the normalized URL back into the field before
 * acting. Add, update and delete persist through the site service and reload the whole list; the
 * connection test runs on a daemon thread with the typed values and reports in the status label.
 */
package com.privaro.publisher.controller;

import com.privaro.publisher.model.WordPressSite;
import com.privaro.publisher.service.WordPressService;
import com.privaro.publisher.service.WordPressSiteService;
import com.privaro.publisher.util.LocaleManager;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class WordPressSitesController {

    private final LocaleManager localeManager = LocaleManager.getInstance();
    private final WordPressSiteService siteService = WordPressSiteService.getInstance();
    private final WordPressService wordPressService = new WordPressService();

    @FXML
    private ListView<WordPressSite> sitesList;

    @FXML
    private TextField txtName;

    @FXML
    private TextField txtSiteUrl;

    @FXML
    private TextField txtUsername;

    @FXML
    private PasswordField txtApplicationPassword;

    @FXML
    private Button btnTestConnection;

    @FXML
    private Label lblStatus;

    /**
     * Set in initialize, which FXML calls after injecting the fields, so the handlers can rely on
     * it.
     */
    private ResourceBundle bundle;

    @FXML
    public void initialize() {
        bundle = localeManager.getResourceBundle();

        sitesList.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(WordPressSite site, boolean empty) {
                super.updateItem(site, empty);
                // Cells are reused, so an empty or null item must clear the text or a stale entry
                // would remain.
                setText(empty || site == null ? null : site.getName() + " — " + site.getSiteUrl());
            }
        });

        loadSites();

        sitesList.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            // Clearing the selection fires with null, which leaves the form untouched; clearFields
            // empties it separately.
            if (newVal != null) {
                displaySite(newVal);
            }
        });
    }

    private void loadSites() {
        // setAll replaces every item, so the list matches what the service currently returns.
        sitesList.getItems().setAll(siteService.getAllSites());
    }

    private void displaySite(WordPressSite site) {
        txtName.setText(site.getName());
        txtSiteUrl.setText(site.getSiteUrl());
        txtUsername.setText(site.getUsername());
        txtApplicationPassword.setText(site.getApplicationPassword());
    }

    @FXML
    public void handleAdd() {
        String name = txtName.getText().trim();
        // The normalized URL, not the raw text, is validated and saved; the other fields, the
        // password included, are trimmed.
        String siteUrl = WordPressService.normalizeUrl(txtSiteUrl.getText());
        String username = txtUsername.getText().trim();
        String appPassword = txtApplicationPassword.getText().trim();

        if (name.isEmpty() || siteUrl.isEmpty() || username.isEmpty() || appPassword.isEmpty()) {
            showError(bundle.getString("wordpress.error.fill.fields"));
            return;
        }

        if (rejectInsecureUrl(siteUrl)) {
            return;
        }

        // Written back only after validation passes, so the form shows the exact URL that is
        // stored.
        txtSiteUrl.setText(siteUrl);

        try {
            siteService.addSite(name, siteUrl, username, appPassword);
            loadSites();
            clearFields();
            lblStatus.setText(bundle.getString("wordpress.success.added"));
        } catch (IOException e) {
            showError(MessageFormat.format(bundle.getString("wordpress.error.failed.save"), e.getMessage()));
        }
    }

    @FXML
    public void handleUpdate() {
        // The selected list entry, not the form, decides which site is changed.
        WordPressSite selected = sitesList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showError(bundle.getString("wordpress.error.select.site"));
            return;
        }

        String name = txtName.getText().trim();
        String siteUrl = WordPressService.normalizeUrl(txtSiteUrl.getText());
        String username = txtUsername.getText().trim();
        String appPassword = txtApplicationPassword.getText().trim();

        if (name.isEmpty() || siteUrl.isEmpty() || username.isEmpty() || appPassword.isEmpty()) {
            showError(bundle.getString("wordpress.error.fill.fields"));
            return;
        }

        if (rejectInsecureUrl(siteUrl)) {
            return;
        }

        txtSiteUrl.setText(siteUrl);

        // The edits are copied onto the selected object itself, then updateSite persists it and
        // the reload refreshes its cell text.
        selected.setName(name);
        selected.setSiteUrl(siteUrl);
        selected.setUsername(username);
        selected.setApplicationPassword(appPassword);

        try {
            siteService.updateSite(selected);
            loadSites();
            lblStatus.setText(bundle.getString("wordpress.success.updated"));
        } catch (IOException e) {
            showError(MessageFormat.format(bundle.getString("wordpress.error.failed.save"), e.getMessage()));
        }
    }

    @FXML
    public void handleDelete() {
        WordPressSite selected = sitesList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showError(bundle.getString("wordpress.error.select.site"));
            return;
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(bundle.getString("wordpress.confirm.delete.title"));
        alert.setHeaderText(bundle.getString("wordpress.confirm.delete.message"));
        alert.setContentText(selected.getName());

        // Closing the alert without a button yields an empty result, treated as cancel so nothing
        // is deleted.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            try {
                // Deletion is by id; on success the form and selection are cleared, since the site
                // no longer exists.
                siteService.deleteSite(selected.getId());
                loadSites();
                clearFields();
                lblStatus.setText(bundle.getString("wordpress.success.deleted"));
            } catch (IOException e) {
                showError(MessageFormat.format(bundle.getString("wordpress.error.failed.delete"), e.getMessage()));
            }
        }
    }

    @FXML
    public void handleTestConnection() {
        // Test the values as typed in the form — not the saved copy — so the button can
        // verify credentials before the site is added.
        String siteUrl = WordPressService.normalizeUrl(txtSiteUrl.getText());
        String username = txtUsername.getText().trim();
        String appPassword = txtApplicationPassword.getText().trim();

        if (siteUrl.isEmpty() || username.isEmpty() || appPassword.isEmpty()) {
            showError(bundle.getString("wordpress.error.fill.fields"));
            return;
        }

        if (rejectInsecureUrl(siteUrl)) {
            return;
        }

        txtSiteUrl.setText(siteUrl);

        // The button stays disabled until the task finishes, so tests cannot overlap; both
        // handlers re-enable it.
        btnTestConnection.setDisable(true);
        lblStatus.setText(bundle.getString("wordpress.testing"));

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Uses the captured locals rather than the controls, since this runs off the FX
                // thread.
                wordPressService.testConnection(siteUrl, username, appPassword);
                return null;
            }
        };
        task.setOnSucceeded(e -> {
            btnTestConnection.setDisable(false);
            lblStatus.setText(bundle.getString("wordpress.test.success"));
        });
        task.setOnFailed(e -> {
            btnTestConnection.setDisable(false);
            Throwable ex = task.getException();
            lblStatus.setText(MessageFormat.format(bundle.getString("wordpress.test.failed"),
                    ex != null ? ex.getMessage() : bundle.getString("dashboard.error.unknown")));
            log.warn("WordPress connection test failed", ex);
        });
        Thread th = new Thread(task, "wp-test-connection");
        th.setDaemon(true);
        th.start();
    }

    @FXML
    public void handleClose() {
        // Walks up from the status label to the node carrying the tab marker and closes that tab,
        // or closes the stage when the screen is not inside a tab.
        WorkspaceTabs.close(lblStatus);
    }

    private void clearFields() {
        txtName.clear();
        txtSiteUrl.clear();
        txtUsername.clear();
        txtApplicationPassword.clear();
        sitesList.getSelectionModel().clearSelection();
    }

    /**
     * Shows the localized rejection and returns true when the URL is not secure and must
     * not be used.
     */
    private boolean rejectInsecureUrl(String normalizedUrl) {
        // Callers must stop on a true result; the alert has already been shown by then.
        if (WordPressService.isSecureUrl(normalizedUrl)) {
            return false;
        }
        showError(bundle.getString("wordpress.error.insecure.url"));
        return true;
    }

    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(bundle.getString("wordpress.error.title"));
        // Without a header the alert shows only the message.
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Blocks until the user dismisses the alert; the message is logged afterwards.
        alert.showAndWait();
        log.error(message);
    }
}
