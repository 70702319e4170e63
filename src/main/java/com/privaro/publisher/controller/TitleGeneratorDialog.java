/*
 * Builds a modal window where a topic, a count and a language are sent to AIService on a
 * background thread, and the returned titles become editable rows, each with a checkbox. rowList
 * mirrors the rows on screen, and every checkbox change recomputes the selected count and whether
 * Save is enabled. While a generation runs, setBusy locks the inputs and takes the Generate button
 * off its binding to the topic field, then restores it when the task succeeds or fails. Save
 * writes the checked, non-blank titles to a chosen .xlsx file, passes that file to onFileReady and
 * closes the window.
 */
package com.privaro.publisher.controller;

import com.privaro.publisher.model.EffectiveSettings;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.service.AIService;
import com.privaro.publisher.service.DuplicateGuard;
import com.privaro.publisher.service.ExcelService;
import com.privaro.publisher.service.PublishingProfileService;
import com.privaro.publisher.service.TitleIdeasService;
import com.privaro.publisher.util.AppIcons;
import com.privaro.publisher.util.LocaleManager;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import lombok.extern.log4j.Log4j2;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Modal dialog: type a topic → the AI generates suggested post titles → the user trims the
 * list (per-row checkboxes) → Save writes them to an .xlsx file, which is handed to
 * {@code onFileReady}.
 */
@Log4j2
final class TitleGeneratorDialog {

    private final ResourceBundle bundle;
    private final PublishTarget target;
    private final Consumer<File> onFileReady;
    /**
     * Turns an exception into the user-facing text placed in the status label after a failed
     * generation or save.
     */
    private final Function<Throwable, String> errorText;
    private final Stage stage = new Stage();

    private final TextField txtTopic = new TextField();
    /** True while the topic is empty or only spaces; Generate is disabled then. */
    private final BooleanBinding topicBlank = Bindings.createBooleanBinding(
            () -> txtTopic.getText().isBlank(), txtTopic.textProperty());
    private final Spinner<Integer> spnCount =
            new Spinner<>(TitleIdeasService.MIN_COUNT, TitleIdeasService.MAX_COUNT, 10);
    private final ComboBox<String> cmbLanguage = new ComboBox<>();
    private final Button btnGenerate;
    private final ProgressIndicator progress = new ProgressIndicator();
    private final Label lblStatus = new Label();
    private final VBox rows = new VBox(6);
    private final Label lblSelected = new Label();
    private final Button btnSave;

    /**
     * Holds one Row per displayed title, in the same order as the children of rows; save,
     * setAllSelected and updateSelectedCount read only this list, never the nodes.
     */
    private final List<Row> rowList = new ArrayList<>();

    /**
     * Pairs a row's checkbox with its editable text field, so saving takes whatever the user typed
     * rather than the title as generated.
     */
    private record Row(CheckBox check, TextField text) {
    }

    TitleGeneratorDialog(Window owner, PublishTarget target, Consumer<File> onFileReady,
                         Function<Throwable, String> errorText) {
        this.bundle = LocaleManager.getInstance().getResourceBundle();
        this.target = target;
        this.onFileReady = onFileReady;
        this.errorText = errorText;

        txtTopic.setPromptText(bundle.getString("titles.topic.prompt"));
        HBox.setHgrow(txtTopic, Priority.ALWAYS);

        spnCount.setEditable(true);
        spnCount.setPrefWidth(90);

        String arabic = bundle.getString("settings.language.arabic");
        String english = bundle.getString("settings.language.english");
        cmbLanguage.getItems().addAll(arabic, english);
        // Arabic is preselected unless the resolved profile sets both the title and the content
        // language to "english".
        EffectiveSettings settings = PublishingProfileService.getInstance().resolve(target);
        boolean englishDefault = "english".equals(settings.titleLanguage())
                && "english".equals(settings.contentLanguage());
        cmbLanguage.setValue(englishDefault ? english : arabic);

        btnGenerate = new Button(bundle.getString("titles.generate.button"), new FontIcon("fth-zap"));
        btnGenerate.getStyleClass().add("accent");
        // As the default button, Enter in the topic field triggers Generate, but only while the
        // binding leaves it enabled.
        btnGenerate.setDefaultButton(true);
        btnGenerate.disableProperty().bind(topicBlank);
        btnGenerate.setOnAction(e -> generate());

        progress.setMaxSize(20, 20);
        progress.setVisible(false);
        lblStatus.getStyleClass().add("text-muted");
        lblStatus.setWrapText(true);

        HBox inputs = new HBox(10, txtTopic, new Label(bundle.getString("titles.count")),
                spnCount, cmbLanguage, btnGenerate, progress);
        inputs.setAlignment(Pos.CENTER_LEFT);

        Label hint = new Label(bundle.getString("titles.hint"));
        hint.getStyleClass().addAll("text-muted", "text-small");
        hint.setWrapText(true);

        ScrollPane scroll = new ScrollPane(rows);
        scroll.setFitToWidth(true);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        rows.setPadding(new Insets(4));

        VBox content = new VBox(10, inputs, hint, lblStatus, scroll);
        content.setPadding(new Insets(16));

        Button btnAll = new Button(bundle.getString("titles.select.all"));
        btnAll.getStyleClass().add("flat");
        btnAll.setOnAction(e -> setAllSelected(true));
        Button btnNone = new Button(bundle.getString("titles.select.none"));
        btnNone.getStyleClass().add("flat");
        btnNone.setOnAction(e -> setAllSelected(false));
        Button btnCancel = new Button(bundle.getString("categories.cancel.button"));
        btnCancel.setOnAction(e -> stage.close());
        btnSave = new Button(bundle.getString("titles.save.button"), new FontIcon("fth-save"));
        btnSave.getStyleClass().add("success");
        btnSave.setOnAction(e -> save());

        HBox spacer = new HBox();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox actions = new HBox(10, btnAll, btnNone, lblSelected, spacer, btnCancel, btnSave);
        actions.setAlignment(Pos.CENTER_LEFT);
        actions.setPadding(new Insets(10, 16, 14, 16));

        BorderPane root = new BorderPane(content);
        root.setBottom(actions);

        Scene scene = new Scene(root, 760, 600);
        LocaleManager.getInstance().applyOrientation(scene);
        stage.setScene(scene);
        stage.setTitle(bundle.getString("titles.title"));
        stage.initOwner(owner);
        // Application-modal blocks input to other windows, but show() still returns at once, so
        // the result reaches the caller only through onFileReady.
        stage.initModality(Modality.APPLICATION_MODAL);
        AppIcons.applyTo(stage);

        // No rows exist yet, so this shows a count of zero and starts with Save disabled.
        updateSelectedCount();
    }

    void show() {
        stage.show();
        txtTopic.requestFocus();
    }

    private void generate() {
        // All inputs are read here on the FX thread and captured as locals, because the task's
        // call() runs on another thread and must not touch the controls.
        String topic = txtTopic.getText().trim();
        int count = spnCount.getValue();
        // The choice is compared with the localized English label; any other value, including the
        // Arabic label, maps to "arabic".
        String language = cmbLanguage.getValue().equals(bundle.getString("settings.language.english"))
                ? "english" : "arabic";
        // The provider is resolved on each click, so a profile change between two generations is
        // picked up by the second.
        String provider = PublishingProfileService.getInstance().resolve(target).aiProvider();

        setBusy(true);
        lblStatus.setText(bundle.getString("titles.generating"));

        Task<List<String>> task = new Task<>() {
            @Override
            protected List<String> call() throws Exception {
                return new AIService(provider).generateTitles(topic, count, language);
            }
        };
        // Task success and failure handlers run on the FX thread, so they may update rows and
        // labels directly; both end with setBusy(false) so the inputs unlock either way.
        task.setOnSucceeded(e -> {
            showTitles(task.getValue());
            setBusy(false);
        });
        task.setOnFailed(e -> {
            log.error("Failed to generate titles for '{}'", topic, task.getException());
            lblStatus.setText(MessageFormat.format(bundle.getString("titles.error"),
                    errorText.apply(task.getException())));
            setBusy(false);
        });
        // A daemon thread does not keep the JVM alive if the application exits while the AI call
        // is still running.
        Thread thread = new Thread(task, "generate-titles");
        thread.setDaemon(true);
        thread.start();
    }

    private void showTitles(List<String> titles) {
        // Titles already in the publish log for this target start unchecked and are tagged.
        DuplicateGuard guard = target != null ? DuplicateGuard.fromPublishLog() : null;
        // Each generation replaces the previous list, discarding any edits or checkbox changes
        // made to it.
        rows.getChildren().clear();
        rowList.clear();
        int published = 0;
        for (String title : titles) {
            // With no target there is no guard, so every title counts as new and starts checked.
            boolean already = guard != null && guard.alreadyPublished(title, target);
            if (already) {
                published++;
            }
            CheckBox check = new CheckBox();
            check.setSelected(!already);
            // The listener is attached after setSelected, so the initial state fires no event; the
            // explicit update after the loop covers that.
            check.selectedProperty().addListener((obs, was, now) -> updateSelectedCount());
            TextField text = new TextField(title);
            HBox.setHgrow(text, Priority.ALWAYS);
            HBox row = new HBox(8, check, text);
            row.setAlignment(Pos.CENTER_LEFT);
            if (already) {
                Label tag = new Label(bundle.getString("titles.already.published"));
                tag.getStyleClass().addAll("warning", "text-small");
                row.getChildren().add(tag);
            }
            rows.getChildren().add(row);
            rowList.add(new Row(check, text));
        }
        // The message is chosen by whether any title was flagged: 10 titles with 2 published use
        // the with-published text with 10 and 2; 10 with none use the plain text with 10.
        lblStatus.setText(published == 0
                ? MessageFormat.format(bundle.getString("titles.generated"), titles.size())
                : MessageFormat.format(bundle.getString("titles.generated.with.published"),
                titles.size(), published));
        updateSelectedCount();
    }

    private void save() {
        // Only checked rows count and their text is trimmed; a checked row left blank is skipped,
        // so the file may hold fewer titles than the selected count shows.
        List<String> chosen = rowList.stream()
                .filter(r -> r.check().isSelected())
                .map(r -> r.text().getText().trim())
                .filter(t -> !t.isEmpty())
                .toList();
        // Nothing to write: return without opening the file chooser or showing a message.
        if (chosen.isEmpty()) {
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
        chooser.setInitialFileName(fileNameFor(txtTopic.getText()));
        File file = chooser.showSaveDialog(stage);
        // Null means the user cancelled the save dialog; the window stays open.
        if (file == null) {
            return;
        }
        // The check ignores case, so "Ideas.XLSX" is kept as is while "ideas" becomes "ideas.xlsx"
        // in the same folder.
        if (!file.getName().toLowerCase().endsWith(".xlsx")) {
            file = new File(file.getParentFile(), file.getName() + ".xlsx");
        }
        try {
            new ExcelService().writeTitles(file, chosen);
            log.info("Saved {} generated titles to {}", chosen.size(), file);
            // The file is handed on and the window closed only after writing succeeds; on failure
            // the error goes to the status label and the dialog stays open for another attempt.
            onFileReady.accept(file);
            stage.close();
        } catch (Exception ex) {
            log.error("Failed to save generated titles", ex);
            lblStatus.setText(MessageFormat.format(bundle.getString("titles.save.error"),
                    errorText.apply(ex)));
        }
    }

    /** "&lt;topic&gt;.xlsx", sanitised for file systems and capped at 60 characters. */
    static String fileNameFor(String topic) {
        // Runs of forbidden characters become one space, the result is trimmed, then whitespace
        // runs become hyphens: "How to: write?" gives "How to  write", then "How-to-write".
        String base = topic == null ? "" : topic.replaceAll("[\\\\/:*?\"<>|]+", " ").trim()
                .replaceAll("\\s+", "-");
        // The cap applies after hyphens are inserted, so they count toward the 60 characters.
        if (base.length() > 60) {
            base = base.substring(0, 60);
        }
        // A null topic, or one made only of spaces or forbidden characters, falls back to
        // "titles.xlsx".
        return (base.isEmpty() ? "titles" : base) + ".xlsx";
    }

    private void setAllSelected(boolean selected) {
        // Each setSelected that changes a value fires that checkbox's listener, so the count and
        // Save state follow without an extra call.
        rowList.forEach(r -> r.check().setSelected(selected));
    }

    private void updateSelectedCount() {
        long selected = rowList.stream().filter(r -> r.check().isSelected()).count();
        lblSelected.setText(MessageFormat.format(bundle.getString("titles.selected"), selected));
        // Save cannot be clicked while nothing is checked.
        btnSave.setDisable(selected == 0);
    }

    private void setBusy(boolean busy) {
        progress.setVisible(busy);
        txtTopic.setDisable(busy);
        spnCount.setDisable(busy);
        cmbLanguage.setDisable(busy);
        // btnGenerate's disablement is bound to the topic field; override only while busy.
        btnGenerate.disableProperty().unbind();
        if (busy) {
            btnGenerate.setDisable(true);
        } else {
            // Rebinding applies the topic's current blankness at once, so Generate re-enables only
            // if the topic still has text.
            btnGenerate.disableProperty().bind(topicBlank);
        }
    }
}
