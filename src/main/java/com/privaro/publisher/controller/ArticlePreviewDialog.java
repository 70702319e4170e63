/*
 * Opens a modal window that generates an article for a chosen title and shows it without
 * publishing it. Generation runs as a Task on a daemon thread. Progress stages from the service
 * are passed to the FX thread with Platform.runLater and turned into status text through
 * DashboardController.stageMessageKey. On success the handler fills the title, the HTML body and
 * the SEO panel. On failure it shows the bundle's error pattern filled with the errorText result.
 * setBusy disables the combo and the button while a run is active.
 */
package com.privaro.publisher.controller;

import com.privaro.publisher.model.ArticleContent;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.service.ArticlePublishingService;
import com.privaro.publisher.util.AppIcons;
import com.privaro.publisher.util.LocaleManager;

import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lombok.extern.log4j.Log4j2;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Modal preview dialog: generates the content for a chosen title and shows it
 * in a {@link WebView} without publishing anything.
 */
@Log4j2
final class ArticlePreviewDialog {

    private final ResourceBundle bundle = LocaleManager.getInstance().getResourceBundle();
    private final PublishTarget target;
    /**
     * Turns a generation failure into the text placed in the error message.
     */
    private final Function<Throwable, String> errorText;
    private final Stage stage = new Stage();

    private final ComboBox<String> cmbTitle = new ComboBox<>();
    private final Button btnGenerate;
    private final ProgressIndicator progress = new ProgressIndicator();
    private final Label lblTitle = new Label();
    private final Label lblGenStatus = new Label();
    private final WebView webView = new WebView();
    // SEO metadata of the generated article, shown above the article body
    private final VBox seoBox;
    private final Label lblSeoTitle = new Label();
    private final Label lblSeoDescription = new Label();
    private final Label lblSeoTags = new Label();

    /**
     * If titles is empty, selectFirst selects nothing and the combo value stays null, so
     * generate() does nothing.
     */
    ArticlePreviewDialog(List<String> titles, PublishTarget target,
                         Function<Throwable, String> errorText) {
        this.target = target;
        this.errorText = errorText;

        cmbTitle.getItems().addAll(titles);
        cmbTitle.getSelectionModel().selectFirst();
        cmbTitle.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(cmbTitle, Priority.ALWAYS);

        btnGenerate = new Button(bundle.getString("dashboard.preview.generate.button"),
                new FontIcon("fth-refresh-cw"));
        btnGenerate.getStyleClass().add("accent");
        btnGenerate.setOnAction(e -> generate());

        progress.setMaxSize(20, 20);
        progress.setVisible(false);

        lblTitle.getStyleClass().add("title-3");
        lblTitle.setWrapText(true);
        lblGenStatus.getStyleClass().add("text-muted");
        VBox.setVgrow(webView, Priority.ALWAYS);

        // The SEO metadata panel (hidden until an article has been generated)
        Label lblSeoHeader = new Label(bundle.getString("dashboard.preview.seo"));
        lblSeoHeader.getStyleClass().addAll("text-small", "text-muted");
        lblSeoTitle.getStyleClass().addAll("accent", "text-bold");
        lblSeoTitle.setWrapText(true);
        lblSeoDescription.setWrapText(true);
        lblSeoTags.getStyleClass().addAll("text-small", "text-muted");
        lblSeoTags.setWrapText(true);
        seoBox = new VBox(4, lblSeoHeader, lblSeoTitle, lblSeoDescription, lblSeoTags);
        seoBox.getStyleClass().add("surface-card");
        // Starts hidden so no old or empty SEO data appears before the first generation.
        showSeo(false);

        HBox topBar = new HBox(10, cmbTitle, btnGenerate, progress);
        topBar.setAlignment(Pos.CENTER_LEFT);
        VBox root = new VBox(10, topBar, lblGenStatus, lblTitle, seoBox, webView);
        root.setPadding(new Insets(15));

        stage.setTitle(bundle.getString("dashboard.preview.title"));
        // Application-modal: the rest of the app takes no input while the preview is open.
        stage.initModality(Modality.APPLICATION_MODAL);
        Scene scene = new Scene(root, 700, 680);
        LocaleManager.getInstance().applyOrientation(scene);
        stage.setScene(scene);
        AppIcons.applyTo(stage);
    }

    /** Show the dialog and generate a preview for the first title immediately. */
    void show() {
        stage.show();
        // Generation starts right after showing, for the first title in the list.
        generate();
    }

    private void generate() {
        String title = cmbTitle.getValue();
        // Null only when nothing is selected, for example when the title list was empty.
        if (title == null) {
            return;
        }
        // The old title, HTML and SEO panel are cleared first, so a failed run does not leave the
        // previous article on screen.
        setBusy(true);
        lblGenStatus.setText(bundle.getString("dashboard.preview.generating"));
        lblTitle.setText("");
        webView.getEngine().loadContent("");
        showSeo(false);

        Task<ArticleContent> genTask = new Task<>() {
            @Override
            protected ArticleContent call() throws Exception {
                return ArticlePublishingService.generateContent(title, target,
                        stage -> Platform.runLater(() -> {
                            String key = DashboardController.stageMessageKey(stage);
                            // Stages without a message key leave the current status text
                            // unchanged.
                            if (key != null) {
                                lblGenStatus.setText(bundle.getString(key));
                            }
                        }));
            }
        };
        // Task handlers run on the FX thread, so the controls can be updated directly here.
        genTask.setOnSucceeded(e -> {
            ArticleContent content = genTask.getValue();
            lblTitle.setText(content.publishTitle());
            webView.getEngine().loadContent(content.contentHtml());
            lblSeoTitle.setText(content.publishTitle());
            lblSeoDescription.setText(content.seo().hasDescription()
                    ? content.seo().description()
                    : bundle.getString("dashboard.preview.seo.none"));
            // Tags ["java", "fx"] give "# java  # fx"; no tags gives an empty label.
            lblSeoTags.setText(content.seo().tags().isEmpty()
                    ? ""
                    : "# " + String.join("  # ", content.seo().tags()));
            showSeo(true);
            lblGenStatus.setText("");
            setBusy(false);
        });
        genTask.setOnFailed(e -> {
            log.error("Failed to generate article preview", genTask.getException());
            // The text from errorText is passed to the bundle pattern as its first argument.
            lblGenStatus.setText(MessageFormat.format(bundle.getString("dashboard.preview.error"),
                    errorText.apply(genTask.getException())));
            setBusy(false);
        });
        Thread th = new Thread(genTask, "preview-generate");
        // As a daemon thread, it does not keep the JVM alive if the app exits during generation.
        th.setDaemon(true);
        th.start();
    }

    /**
     * Disabling the combo and the button stops a second generation from starting while one is
     * running.
     */
    private void setBusy(boolean busy) {
        btnGenerate.setDisable(busy);
        cmbTitle.setDisable(busy);
        progress.setVisible(busy);
    }

    /** Show/hide the SEO metadata panel (visible exactly when an article exists). */
    private void showSeo(boolean visible) {
        seoBox.setVisible(visible);
        // Unmanaged as well as invisible, so the hidden panel takes no space in the VBox.
        seoBox.setManaged(visible);
    }
}
