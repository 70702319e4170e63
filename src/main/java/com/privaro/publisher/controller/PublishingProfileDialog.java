/*
 * Builds one modal editor for a single target's publishing profile and fills every control from
 * the stored profile, if one exists. The constructor builds and wires the whole window, and show()
 * only displays it. Save turns the controls' current values into a new profile and persists it,
 * while reset deletes the stored profile. Both close the window and pass a localized message to
 * onChanged when they succeed, and both show an error alert and leave the window open when the
 * service throws IOException. In each override combo, the first row carries a null value, and null
 * is what gets stored to mean "no override".
 */
package com.privaro.publisher.controller;

import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.model.PublishingProfile;
import com.privaro.publisher.provider.FacebookPageSharer;
import com.privaro.publisher.provider.ProviderRegistry;
import com.privaro.publisher.provider.SocialSharer;
import com.privaro.publisher.provider.TelegramSharer;
import com.privaro.publisher.service.ConfigService;
import com.privaro.publisher.service.PublishingProfileService;
import com.privaro.publisher.util.AppIcons;
import com.privaro.publisher.util.LocaleManager;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lombok.extern.log4j.Log4j2;

/**
 * The publishing-profile editor dialog: the modal window that overrides a
 * target's provider/behaviour settings and its sharing targets.
 * <p>
 * Self-contained &mdash; reads and persists the
 * {@link PublishingProfileService} state on its own and reports saves and
 * resets through the {@code onChanged} callback.
 */
@Log4j2
final class PublishingProfileDialog {

    /**
     * One row of a combo box: a display label and the key it stands for
     * (a provider id, language code, slug type or post status; {@code null}
     * on the "use the global default" row).
     */
    private record Choice(String label, String value) {
        /**
         * ComboBox draws its items with toString(), so returning the label shows the text while
         * value() keeps the key.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    private final ResourceBundle bundle = LocaleManager.getInstance().getResourceBundle();
    /**
     * The bundle and both services are looked up once per dialog, when the dialog is built.
     */
    private final ConfigService configService = ConfigService.getInstance();
    private final PublishingProfileService profileService = PublishingProfileService.getInstance();

    private final PublishTarget target;
    private final Consumer<String> onChanged;
    /**
     * Turns a failure into the text that showError puts into the alert message.
     */
    private final Function<Throwable, String> errorText;
    /**
     * The stage is created here so build() can set its title, modality and scene before show() is
     * ever called.
     */
    private final Stage dialog = new Stage();

    /**
     * Everything is built right away, and the categories are used only to fill the
     * default-category combo.
     */
    PublishingProfileDialog(PublishTarget target, List<String> categories,
            Consumer<String> onChanged, Function<Throwable, String> errorText) {
        this.target = target;
        this.onChanged = onChanged;
        this.errorText = errorText;
        build(categories);
    }

    /**
     * show() does not block, unlike showAndWait, so the caller carries on at once and learns the
     * outcome only through onChanged.
     */
    void show() {
        dialog.show();
    }

    private void build(List<String> categories) {
        // A null result means no profile is stored for this target. Each control then starts on
        // its default row or empty, and the delay box starts unticked.
        PublishingProfile existing = profileService.getProfile(target.getId());

        // --- Override controls (a leading "use default" row sets the stored
        //     value to null). Each combo lists every concrete option. ---
        ComboBox<Choice> cmbAi = overrideCombo(
                useDefault(ProviderRegistry.contentGenerator(configService.getAIProvider()).displayName()),
                existing == null ? null : existing.getAiProvider(),
                ProviderRegistry.contentGenerators().stream()
                        .map(g -> new Choice(g.displayName(), g.id())).toList());
        // As with the AI combo, the default row's label names the provider that is set globally,
        // so the user can see what "use default" stands for right now.
        ComboBox<Choice> cmbImage = overrideCombo(
                useDefault(ProviderRegistry.imageProvider(configService.getImageProvider()).displayName()),
                existing == null ? null : existing.getImageProvider(),
                ProviderRegistry.imageProviders().stream()
                        .map(p -> new Choice(p.displayName(), p.id())).toList());
        // The same two language choices are offered in both language combos.
        List<Choice> languageChoices = List.of(
                new Choice(bundle.getString("settings.language.arabic"), "arabic"),
                new Choice(bundle.getString("settings.language.english"), "english"));
        ComboBox<Choice> cmbContentLang = overrideCombo(
                useDefault(languageLabel(configService.getContentLanguage())),
                existing == null ? null : existing.getContentLanguage(), languageChoices);
        ComboBox<Choice> cmbTitleLang = overrideCombo(
                useDefault(languageLabel(configService.getTitleLanguage())),
                existing == null ? null : existing.getTitleLanguage(), languageChoices);
        List<Choice> slugChoices = List.of(
                new Choice(bundle.getString("settings.slug.auto"), "auto"),
                new Choice(bundle.getString("settings.slug.custom"), "custom"),
                new Choice(bundle.getString("settings.slug.english"), "english"));
        ComboBox<Choice> cmbSlug = overrideCombo(
                useDefault(slugLabel(configService.getSlugType())),
                existing == null ? null : existing.getSlugType(), slugChoices);
        List<Choice> statusChoices = List.of(
                new Choice(bundle.getString("dashboard.profile.post.status.publish"),
                        ConfigService.POST_STATUS_PUBLISH),
                new Choice(bundle.getString("dashboard.profile.post.status.draft"),
                        ConfigService.POST_STATUS_DRAFT));
        ComboBox<Choice> cmbPostStatus = overrideCombo(
                useDefault(postStatusLabel(configService.getPostStatus())),
                existing == null ? null : existing.getPostStatus(), statusChoices);

        // Publish delay: override only when the box is ticked.
        CheckBox chkOverrideDelay = new CheckBox(MessageFormat.format(
                bundle.getString("dashboard.profile.override.delay"), configService.getPublishDelay()));
        // The spinner starts at the stored override if there is one, and at the global delay
        // otherwise. The range is 0 to 3600.
        Spinner<Integer> spnDelay = new Spinner<>(0, 3600,
                existing != null && existing.getPublishDelaySeconds() != null
                        ? existing.getPublishDelaySeconds() : configService.getPublishDelay());
        spnDelay.setEditable(true);
        spnDelay.setMaxWidth(120);
        // This binding keeps the spinner disabled while the box is unticked. The spinner still
        // keeps its value, but save reads it only when the box is ticked.
        spnDelay.disableProperty().bind(chkOverrideDelay.selectedProperty().not());
        // The box is ticked only when the stored profile has its own delay, and ticking it enables
        // the spinner through the binding above.
        chkOverrideDelay.setSelected(existing != null && existing.getPublishDelaySeconds() != null);

        // Default category: a plain editable combo seeded with the given categories.
        ComboBox<String> cmbCategory = new ComboBox<>();
        cmbCategory.setEditable(true);
        cmbCategory.setMaxWidth(Double.MAX_VALUE);
        cmbCategory.setPromptText(bundle.getString("dashboard.profile.default.category.none"));
        // The combo is editable, so the user may also type a category that is not in this list.
        cmbCategory.getItems().addAll(categories);
        // With no stored category the value stays empty, so the prompt text shows in its place.
        if (existing != null && existing.getDefaultCategory() != null) {
            cmbCategory.setValue(existing.getDefaultCategory());
        }

        // --- Per-platform sharing reference: empty is stored as none ---
        TextField txtTelegram = new TextField(existing == null ? null : existing.getTelegramChat());
        txtTelegram.setPromptText(bundle.getString("dashboard.profile.telegram.chat.prompt"));
        TextField txtFacebook = new TextField(existing == null ? null : existing.getFacebookPageId());
        txtFacebook.setPromptText(bundle.getString("dashboard.profile.facebook.page.prompt"));

        // A general hint placed after the sharing fields.
        Label sharingHint = hint(bundle.getString("dashboard.profile.sharing.hint"));

        // Missing-token warnings are null when the token is configured, so drop them.
        VBox form = new VBox(12, Stream.<Node>of(
                sectionLabel("dashboard.profile.section.content"),
                labeled("dashboard.profile.ai.provider", cmbAi),
                labeled("dashboard.profile.image.provider", cmbImage),
                labeled("dashboard.profile.content.language", cmbContentLang),
                labeled("dashboard.profile.title.language", cmbTitleLang),
                labeled("dashboard.profile.slug.type", cmbSlug),
                new Separator(),
                sectionLabel("dashboard.profile.section.publishing"),
                labeled("dashboard.profile.post.status", cmbPostStatus),
                chkOverrideDelay, spnDelay,
                labeled("dashboard.profile.default.category", cmbCategory),
                new Separator(),
                sectionLabel("dashboard.profile.section.sharing"),
                labeled("dashboard.profile.telegram.chat", txtTelegram),
                missingToken(TelegramSharer.ID),
                labeled("dashboard.profile.facebook.page", txtFacebook),
                missingToken(FacebookPageSharer.ID),
                sharingHint)
                .filter(Objects::nonNull).toArray(Node[]::new));
        form.setPadding(new Insets(20));

        Button btnSave = new Button(bundle.getString("dashboard.profile.save.button"));
        btnSave.getStyleClass().add("accent");
        Button btnReset = new Button(bundle.getString("dashboard.profile.reset.button"));
        btnReset.getStyleClass().add("danger");
        Button btnCancel = new Button(bundle.getString("categories.cancel.button"));
        // The empty HBox between the buttons is a spacer. It pushes reset to the left and cancel
        // and save to the right.
        HBox actions = new HBox(10, btnReset, new HBox(), btnCancel, btnSave);
        // Index 1 is that spacer, so this line depends on the order of the children above.
        HBox.setHgrow(actions.getChildren().get(1), Priority.ALWAYS);
        actions.setAlignment(Pos.CENTER_RIGHT);
        actions.setPadding(new Insets(12, 20, 16, 20));

        ScrollPane scroll = new ScrollPane(form);
        scroll.setFitToWidth(true);
        BorderPane root = new BorderPane();
        root.setCenter(scroll);
        root.setBottom(actions);

        dialog.setTitle(MessageFormat.format(bundle.getString("dashboard.profile.title"), target.getName()));
        // initModality must be called before the stage is first shown. It is set here during
        // build, so it runs before show().
        dialog.initModality(Modality.APPLICATION_MODAL);
        // The window opens at 440 by 680, with the form scrolling when it is taller than the
        // window.
        Scene scene = new Scene(root, 440, 680);
        LocaleManager.getInstance().applyOrientation(scene);
        dialog.setScene(scene);
        AppIcons.applyTo(dialog);

        btnCancel.setOnAction(e -> dialog.close());
        // The dialog closes and onChanged is called only after the delete succeeds. If it fails,
        // the alert appears and the dialog stays open.
        btnReset.setOnAction(e -> {
            try {
                profileService.deleteProfile(target.getId());
                dialog.close();
                onChanged.accept(bundle.getString("dashboard.profile.reset.done"));
            } catch (IOException ex) {
                showError(ex);
            }
        });
        btnSave.setOnAction(e -> {
            // A new profile is built from the controls rather than the stored one being changed,
            // so each field below takes the control's current value.
            PublishingProfile toSave = new PublishingProfile(target.getId());
            // overrideCombo always preselects a row, so getValue() here is a row. When the default
            // row is chosen, value() is null and the override is stored as none.
            toSave.setAiProvider(cmbAi.getValue().value());
            toSave.setImageProvider(cmbImage.getValue().value());
            toSave.setContentLanguage(cmbContentLang.getValue().value());
            toSave.setTitleLanguage(cmbTitleLang.getValue().value());
            toSave.setSlugType(cmbSlug.getValue().value());
            toSave.setPostStatus(cmbPostStatus.getValue().value());
            // An unticked box stores null even if the spinner value was changed.
            toSave.setPublishDelaySeconds(chkOverrideDelay.isSelected() ? spnDelay.getValue() : null);
            String category = cmbCategory.getValue();
            // A null or whitespace-only category is stored as none, and otherwise it is trimmed,
            // so "  News " is stored as "News".
            toSave.setDefaultCategory(category == null || category.isBlank() ? null : category.trim());
            toSave.setTelegramChat(blankToNull(txtTelegram.getText()));
            toSave.setFacebookPageId(blankToNull(txtFacebook.getText()));
            try {
                // On IOException the dialog stays open with everything the user entered, so they
                // can try again after the alert.
                profileService.saveProfile(toSave);
                dialog.close();
                onChanged.accept(bundle.getString("dashboard.profile.saved"));
            } catch (IOException ex) {
                showError(ex);
            }
        });
    }

    /**
     * Used by both save and reset. showAndWait holds the handler until the user dismisses the
     * alert.
     */
    private void showError(IOException ex) {
        log.error("Failed to save publishing profile", ex);
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(bundle.getString("dashboard.profile.error.title"));
        // A null header leaves only the title and the message text in the alert.
        alert.setHeaderText(null);
        alert.setContentText(MessageFormat.format(
                bundle.getString("dashboard.profile.error.save"), errorText.apply(ex)));
        alert.showAndWait();
    }

    /** Builds the label of the "use global default" row. */
    private String useDefault(String currentDefault) {
        return MessageFormat.format(bundle.getString("dashboard.profile.use.default"), currentDefault);
    }

    /**
     * The default row, with a null value, comes first and the concrete choices follow. The row
     * whose value equals currentOverride is preselected, and Objects.equals lets a null override
     * match the default row. A stored key that matches no choice falls back to row 0, the default,
     * so saving then stores null. For example, "english" selects the English row, and null or
     * "french" selects the default row.
     */
    private ComboBox<Choice> overrideCombo(String defaultLabel, String currentOverride,
            List<Choice> concreteChoices) {
        ComboBox<Choice> combo = new ComboBox<>();
        combo.setMaxWidth(Double.MAX_VALUE);
        combo.getItems().add(new Choice(defaultLabel, null));
        combo.getItems().addAll(concreteChoices);
        combo.setValue(combo.getItems().stream()
                .filter(c -> Objects.equals(c.value(), currentOverride))
                .findFirst().orElse(combo.getItems().get(0)));
        return combo;
    }

    /**
     * Any value other than "english", null included, is shown with the Arabic label.
     */
    private String languageLabel(String value) {
        return "english".equals(value) ? bundle.getString("settings.language.english")
                : bundle.getString("settings.language.arabic");
    }

    /**
     * Any value other than the draft status, null included, is shown as publish.
     */
    private String postStatusLabel(String value) {
        return ConfigService.POST_STATUS_DRAFT.equals(value)
                ? bundle.getString("dashboard.profile.post.status.draft")
                : bundle.getString("dashboard.profile.post.status.publish");
    }

    /**
     * value must not be null, because a switch on a null String throws NullPointerException.
     * Values other than "custom" and "english" are shown as auto.
     */
    private String slugLabel(String value) {
        return switch (value) {
            case "custom" -> bundle.getString("settings.slug.custom");
            case "english" -> bundle.getString("settings.slug.english");
            default -> bundle.getString("settings.slug.auto");
        };
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /** Warns inline when a platform's token is missing (returns {@code null} when fine). */
    private Label missingToken(String sharerId) {
        // Looks for a registered sharer with this id that reports it is not configured. If none
        // matches, which also covers an unknown id, the result is null and the form's filter drops
        // it.
        return ProviderRegistry.socialSharers().stream()
                .filter(s -> s.id().equals(sharerId) && !s.isConfigured())
                .map(SocialSharer::displayName)
                .findFirst()
                .map(name -> {
                    Label label = hint(MessageFormat.format(
                            bundle.getString("dashboard.profile.sharing.token.missing"), name));
                    // "warning" is added on top of the muted styles that hint() already applies.
                    label.getStyleClass().add("warning");
                    return label;
                })
                .orElse(null);
    }

    /**
     * Wrapping lets long hints fit the dialog's width instead of being cut off.
     */
    private static Label hint(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.getStyleClass().addAll("text-muted", "text-small");
        return label;
    }

    private Label sectionLabel(String key) {
        Label label = new Label(bundle.getString(key));
        label.getStyleClass().add("title-4");
        return label;
    }

    /**
     * Places the localized caption 4 pixels above its control.
     */
    private VBox labeled(String key, Node control) {
        return new VBox(4, new Label(bundle.getString(key)), control);
    }
}
