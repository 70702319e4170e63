/*
 * Binds the settings form to the shared ConfigService in both directions. When the view loads,
 * initialize fetches the resource bundle, attaches listeners, fills the two dropdowns and copies
 * every stored value into the controls. handleSave reads each control back, writes it to the
 * config, persists once, shows a localized result dialog and, on success, closes the workspace
 * tab. The helpers read the bundle, so it must be assigned before them. The dropdowns must be
 * filled before loadCurrentSettings, because select looks up their items.
 */
package com.privaro.publisher.controller;

import atlantafx.base.controls.PasswordTextField;
import atlantafx.base.controls.ToggleSwitch;

import com.privaro.publisher.provider.ClaudeContentGenerator;
import com.privaro.publisher.provider.GeminiContentGenerator;
import com.privaro.publisher.provider.OpenAIContentGenerator;
import com.privaro.publisher.provider.OpenAIImageProvider;
import com.privaro.publisher.provider.UnsplashImageProvider;
import com.privaro.publisher.service.ConfigService;
import com.privaro.publisher.util.LocaleManager;
import com.privaro.publisher.util.ThemeManager;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import lombok.extern.log4j.Log4j2;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Controller for the Settings tab
 */
@Log4j2
public class SettingsController {

    /**
     * Both are singletons obtained when the controller is constructed, so values set here are
     * visible to any other code using the same instances.
     */
    private final ConfigService configService = ConfigService.getInstance();
    private final LocaleManager localeManager = LocaleManager.getInstance();

    /**
     * loadCurrentSettings selects one radio in each set, and handleSave turns the selection back
     * into a stored string through chained checks.
     */
    @FXML private RadioButton rbOpenAI, rbGemini, rbClaude, rbUnsplash, rbDallE;
    /**
     * Each of these masked fields gets a reveal toggle in initialize, and its value is saved
     * trimmed via getPassword().
     */
    @FXML private PasswordTextField txtOpenAIKey, txtGeminiKey, txtUnsplashKey, txtClaudeKey, txtTelegramToken, txtFacebookToken;
    @FXML private TextField txtOpenAIModel, txtGeminiModel, txtClaudeModel, txtImageModel;
    /**
     * Items are Choice records, so the shown label and the stored value stay separate. select
     * assumes each list has at least two entries.
     */
    @FXML private ComboBox<Choice> cmbImageQuality, cmbArticleLength;
    @FXML private CheckBox chkArticleFaq;
    @FXML private TextArea txtArticleInstructions;
    @FXML private CheckBox chkPublishAsDraft, chkSeoAi, chkQualityCheck, chkInternalLinks;
    @FXML private Slider sliderDelay;
    @FXML private Label lblDelayValue;
    @FXML private RadioButton rbSlugAuto, rbSlugCustom, rbSlugEnglish;
    @FXML private Label lblSlugNote;
    @FXML private RadioButton rbTitleArabic, rbTitleEnglish, rbContentArabic, rbContentEnglish;
    @FXML private Button btnSave, btnCancel;
    @FXML private CheckBox chkSkipDuplicates;
    @FXML private ToggleSwitch toggleDarkMode;

    /** A human-readable dropdown entry: stored value plus localized label. */
    private record Choice(String value, String label) {
        /**
         * The default ComboBox converter shows an item's toString, so the localized label appears
         * while value() is what reaches the config.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Assigned first in initialize; updateDelayLabel, setupKeyField and the alerts read it, and
     * would throw NullPointerException if run before it is set.
     */
    private ResourceBundle bundle;

    /**
     * The FXML loader calls this after injecting the fields. The order below matters: the bundle
     * comes first, then the dropdown items, then the stored values.
     */
    @FXML
    public void initialize() {
        log.info("Initializing SettingsController");
        
        // Get resource bundle for localized messages
        bundle = localeManager.getResourceBundle();
        
        // Setup delay slider
        setupDelaySlider();
        
        // Setup Reveal toggles for all sensitive fields
        setupKeyField(txtOpenAIKey);
        setupKeyField(txtGeminiKey);
        setupKeyField(txtUnsplashKey);
        setupKeyField(txtClaudeKey);
        setupKeyField(txtTelegramToken);
        setupKeyField(txtFacebookToken);

        // Populate dropdowns with localized labels (stored value resolved by value)
        cmbArticleLength.getItems().setAll(
                new Choice("short", bundle.getString("settings.article.length.short")),
                new Choice("medium", bundle.getString("settings.article.length.medium")),
                new Choice("long", bundle.getString("settings.article.length.long")));
        // Order matters: select falls back to index 1, which is the medium entry in both lists.
        cmbImageQuality.getItems().setAll(
                new Choice("low", bundle.getString("settings.image.quality.low")),
                new Choice("medium", bundle.getString("settings.image.quality.medium")),
                new Choice("high", bundle.getString("settings.image.quality.high")));

        // Load current settings
        loadCurrentSettings();

        // Dark-mode toggle mirrors the theme, and flipping it switches the theme live.
        toggleDarkMode.setSelected(ThemeManager.getInstance().isDarkMode());
        // The listener is added after setSelected, so mirroring the current theme does not call
        // setDarkMode. Later flips apply at once and are not tied to Save or undone by Cancel.
        toggleDarkMode.selectedProperty().addListener((obs, oldVal, newVal) ->
                ThemeManager.getInstance().setDarkMode(newVal));
    }
    
    /**
     * Keeps lblDelayValue in step with the slider, and also wires the slug note listener.
     */
    private void setupDelaySlider() {
        sliderDelay.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // intValue truncates, so a slider at 4.7 shows as 4 seconds, matching the cast
                // used when saving.
                int delayValue = newValue.intValue();
                updateDelayLabel(delayValue);
            }
        });
        
        // The listener fires only on later changes, so the label is filled once here from the
        // slider's initial value.
        updateDelayLabel((int) sliderDelay.getValue());
        // Setup slug options listener
        setupSlugOptions();
    }

    /** Adds an eye toggle at the end of a masked key field so the user can reveal what was stored. */
    private void setupKeyField(PasswordTextField field) {
        // Starts with the eye-off icon to match the field's masked state.
        FontIcon icon = new FontIcon("fth-eye-off");
        icon.setCursor(Cursor.HAND);
        icon.getStyleClass().add("text-muted");
        Tooltip tooltip = new Tooltip(bundle.getString("settings.key.reveal"));
        Tooltip.install(icon, tooltip);
        // Each click flips the mask. Icon and tooltip change together, so the tooltip always names
        // the next action: hide while revealed, reveal while masked.
        icon.setOnMouseClicked(e -> {
            boolean reveal = !field.getRevealPassword();
            field.setRevealPassword(reveal);
            icon.setIconLiteral(reveal ? "fth-eye" : "fth-eye-off");
            tooltip.setText(bundle.getString(reveal ? "settings.key.hide" : "settings.key.reveal"));
        });
        // Places the icon inside the field at its right edge.
        field.setRight(icon);
    }
    
    private void setupSlugOptions() {
        // The note shows only while the English slug option is selected, and hides again when
        // another option is chosen.
        rbSlugEnglish.selectedProperty().addListener((obs, oldVal, newVal) -> {
            lblSlugNote.setVisible(newVal);
        });
    }
    
    /**
     * For example, 5 seconds becomes "5 " followed by the localized unit.
     */
    private void updateDelayLabel(int seconds) {
        String unit = bundle.getString("settings.publish.delay.unit");
        lblDelayValue.setText(seconds + " " + unit);
    }
    
    /**
     * A missing or unrecognized stored value leaves a default choice selected rather than failing.
     */
    private void loadCurrentSettings() {
        log.debug("Loading current settings");
        
        // API Keys
        String openAIKey = configService.get(ConfigService.OPENAI_API_KEY);
        String geminiKey = configService.get(ConfigService.GEMINI_API_KEY);
        String unsplashKey = configService.get(ConfigService.UNSPLASH_API_KEY);
        // A null key leaves the field as it is, so unset keys show empty.
        if (openAIKey != null) txtOpenAIKey.setText(openAIKey);
        if (geminiKey != null) txtGeminiKey.setText(geminiKey);
        if (unsplashKey != null) txtUnsplashKey.setText(unsplashKey);
        
        String claudeKey = configService.get(ConfigService.CLAUDE_API_KEY);
        if (claudeKey != null) txtClaudeKey.setText(claudeKey);
        
        String telegramToken = configService.get(ConfigService.TELEGRAM_BOT_TOKEN);
        if (telegramToken != null) txtTelegramToken.setText(telegramToken);
        
        String facebookToken = configService.get(ConfigService.FACEBOOK_PAGE_TOKEN);
        if (facebookToken != null) txtFacebookToken.setText(facebookToken);
        
        // Models
        txtOpenAIModel.setText(configService.getOpenAIModel());
        String geminiModel = configService.getGeminiModel();
        // Only the Gemini model is null-guarded here; the other model getters are passed straight
        // to setText.
        txtGeminiModel.setText(geminiModel != null ? geminiModel : "");
        txtClaudeModel.setText(configService.getClaudeModel());
        txtImageModel.setText(configService.getOpenAIImageModel());
        // A null or unknown stored quality falls back to the middle entry.
        select(cmbImageQuality, configService.getOpenAIImageQuality());
        
        // AI Provider
        String aiProvider = configService.getAIProvider();
        // Any ID other than Gemini's or Claude's, including OpenAI's, selects the OpenAI radio.
        switch (aiProvider) {
            case GeminiContentGenerator.ID -> rbGemini.setSelected(true);
            case ClaudeContentGenerator.ID -> rbClaude.setSelected(true);
            default -> rbOpenAI.setSelected(true);
        }
        log.debug("AI Provider: {}", aiProvider);

        // Article Configuration
        select(cmbArticleLength, configService.getArticleLength());
        chkArticleFaq.setSelected(configService.isArticleFaq());
        chkSeoAi.setSelected(configService.isSeoAiEnabled());
        chkQualityCheck.setSelected(configService.isQualityCheckEnabled());
        chkInternalLinks.setSelected(configService.isInternalLinksEnabled());
        txtArticleInstructions.setText(configService.getArticleInstructions());
        // The box is checked only when the status equals the draft constant; any other status
        // shows unchecked and is saved back as publish.
        chkPublishAsDraft.setSelected(ConfigService.POST_STATUS_DRAFT.equals(configService.getPostStatus()));

        // Provider Selection
        String imageProvider = configService.getImageProvider();
        // Any value other than the OpenAI image ID, including null, selects Unsplash.
        if (OpenAIImageProvider.ID.equals(imageProvider)) {
            rbDallE.setSelected(true);
            log.debug("Image Provider: DALL-E");
        } else {
            rbUnsplash.setSelected(true);
            log.debug("Image Provider: Unsplash");
        }
        
        // Publish Delay
        int delay = configService.getPublishDelay();
        sliderDelay.setValue(delay);
        // Setting the slider to its current value fires no change event, so the label is updated
        // explicitly as well.
        updateDelayLabel(delay);
        log.debug("Publish Delay: {} seconds", delay);
        
        // Slug Type
        String slugType = configService.getSlugType();
        // "custom" and "english" are recognized; any other value selects the auto option.
        switch (slugType) {
            case "custom" -> {
                rbSlugCustom.setSelected(true);
                log.debug("Slug: Custom (Arabic)");
            }
            case "english" -> {
                rbSlugEnglish.setSelected(true);
                lblSlugNote.setVisible(true);
                log.debug("Slug: English (SEO)");
            }
            default -> {
                rbSlugAuto.setSelected(true);
                log.debug("Slug: Auto (Blogger)");
            }
        }
        
        // Title Language
        String titleLang = configService.getTitleLanguage();
        // The literal is the receiver of equals, so a null language is safe and shows as Arabic.
        if ("english".equals(titleLang)) {
            rbTitleEnglish.setSelected(true);
        } else {
            rbTitleArabic.setSelected(true);
        }
        
        // Content Language
        String contentLang = configService.getContentLanguage();
        if ("english".equals(contentLang)) {
            rbContentEnglish.setSelected(true);
        } else {
            rbContentArabic.setSelected(true);
        }
        
        // Anti-duplicate
        chkSkipDuplicates.setSelected(configService.isSkipDuplicates());
        
        log.info("Settings loaded successfully");
    }

    /** Selects the dropdown entry whose stored value matches, falling back to the middle entry. */
    private static void select(ComboBox<Choice> combo, String value) {
        // The first item whose value equals the given string wins. A null or unknown value, such
        // as "extra", selects item 1; lists with fewer than two items would throw
        // IndexOutOfBoundsException.
        combo.setValue(combo.getItems().stream()
                .filter(c -> c.value().equals(value))
                .findFirst()
                .orElse(combo.getItems().get(1)));
    }

    /**
     * Every value is written to configService before saveConfig runs. If saving throws
     * IOException, the in-memory values stay changed and the tab stays open, so the user can
     * retry.
     */
    @FXML
    public void handleSave() {
        log.info("Saving settings");
        
        try {
            // Save API keys
            configService.set(ConfigService.OPENAI_API_KEY, txtOpenAIKey.getPassword().trim());
            configService.set(ConfigService.GEMINI_API_KEY, txtGeminiKey.getPassword().trim());
            configService.set(ConfigService.UNSPLASH_API_KEY, txtUnsplashKey.getPassword().trim());
            configService.set(ConfigService.CLAUDE_API_KEY, txtClaudeKey.getPassword().trim());
            configService.set(ConfigService.TELEGRAM_BOT_TOKEN, txtTelegramToken.getPassword().trim());
            configService.set(ConfigService.FACEBOOK_PAGE_TOKEN, txtFacebookToken.getPassword().trim());

            // Models
            configService.set(ConfigService.OPENAI_MODEL, txtOpenAIModel.getText().trim());
            configService.set(ConfigService.GEMINI_MODEL, txtGeminiModel.getText().trim());
            configService.set(ConfigService.CLAUDE_MODEL, txtClaudeModel.getText().trim());
            configService.set(ConfigService.OPENAI_IMAGE_MODEL, txtImageModel.getText().trim());
            // With no selection, null is passed to set instead of throwing.
            Choice imageQuality = cmbImageQuality.getValue();
            configService.set(ConfigService.OPENAI_IMAGE_QUALITY,
                    imageQuality != null ? imageQuality.value() : null);
            
            // Save AI Provider
            String aiProvider = rbGemini.isSelected() ? GeminiContentGenerator.ID :
                             rbClaude.isSelected() ? ClaudeContentGenerator.ID :
                             OpenAIContentGenerator.ID;
            configService.set(ConfigService.AI_PROVIDER, aiProvider);
            log.debug("AI Provider set to: {}", aiProvider);
            
            // Save Provider Selection
            String imageProvider = rbUnsplash.isSelected() ? UnsplashImageProvider.ID :
                                            OpenAIImageProvider.ID;
            configService.set(ConfigService.IMAGE_PROVIDER, imageProvider);
            log.debug("Image Provider set to: {}", imageProvider);
            
            // Save Publish Delay
            int delay = (int) sliderDelay.getValue();
            configService.setPublishDelay(delay);
            log.debug("Publish Delay set to: {} seconds", delay);
            
            // Save Slug Type
            String slugType = rbSlugAuto.isSelected() ? "auto" :
                           rbSlugCustom.isSelected() ? "custom" :
                           "english";
            configService.setSlugType(slugType);
            log.debug("Slug Type set to: {}", slugType);
            
            // Save Title Language
            String titleLang = rbTitleEnglish.isSelected() ? "english" : 
                            "arabic";
            configService.setTitleLanguage(titleLang);
            log.debug("Title Language set to: {}", titleLang);
            
            // Save Content Language
            String contentLang = rbContentEnglish.isSelected() ? "english" : 
                                "arabic";
            configService.setContentLanguage(contentLang);
            log.debug("Content Language set to: {}", contentLang);

            // Save Article Configuration
            Choice length = cmbArticleLength.getValue();
            // A null selection is stored as null, which select later maps back to the medium
            // entry.
            configService.set(ConfigService.ARTICLE_LENGTH, length != null ? length.value() : null);
            configService.setArticleFaq(chkArticleFaq.isSelected());
            configService.setSeoAiEnabled(chkSeoAi.isSelected());
            configService.setQualityCheckEnabled(chkQualityCheck.isSelected());
            configService.setInternalLinksEnabled(chkInternalLinks.isSelected());
            // Unlike the other text fields, the instructions are stored untrimmed.
            configService.set(ConfigService.ARTICLE_INSTRUCTIONS, txtArticleInstructions.getText());
            // The checkbox maps to one of two status constants, the same pair loadCurrentSettings
            // compares against.
            configService.set(ConfigService.POST_STATUS, chkPublishAsDraft.isSelected()
                    ? ConfigService.POST_STATUS_DRAFT : ConfigService.POST_STATUS_PUBLISH);

            // Save Anti-duplicate
            configService.setSkipDuplicates(chkSkipDuplicates.isSelected());
            log.debug("Skip duplicates set to: {}", chkSkipDuplicates.isSelected());
            
            // Persist config
            configService.saveConfig();
            
            log.info("Settings saved successfully");
            
            // Show success message using localized text
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            // The same success key is used for both the title and the body text.
            alert.setTitle(bundle.getString("settings.save.success"));
            alert.setHeaderText(null);
            alert.setContentText(bundle.getString("settings.save.success"));
            // showAndWait blocks, so the tab closes only after the user dismisses the dialog.
            alert.showAndWait();
            
            // Close workspace tab
            closeWindow();
            
        } catch (IOException e) {
            // The exception message goes into the dialog body, and the tab stays open with the
            // user's entries intact.
            log.error("Failed to save settings", e);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(bundle.getString("settings.save.error"));
            alert.setHeaderText(bundle.getString("settings.save.error"));
            alert.setContentText(e.getMessage());
            alert.showAndWait();
        }
    }

    @FXML
    public void handleCancel() {
        // Closes without writing anything; edits in the controls are discarded, but a dark-mode
        // flip has already been applied.
        closeWindow();
    }

    private void closeWindow() {
        // Save and Cancel both close through btnCancel, so the result is the same whichever button
        // started it.
        WorkspaceTabs.close(btnCancel);
    }
}
