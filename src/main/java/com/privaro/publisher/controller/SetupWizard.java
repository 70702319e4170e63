/*
 * Runs the first-run setup as one card whose header, content area and footer buttons are shared by
 * an ordered list of steps; show swaps in the current step's cached node and relabels the
 * controls. Pressing Next hands the current step the advance method as a callback, so a step can
 * stay put, move on at once, or move on later from a background result. Key checks, the WordPress
 * connection test and Google sign-in run on daemon threads through runInBackground, and their
 * results come back on the JavaFX thread. Leaving the last step calls finish, which records
 * completion and opens the dashboard or the login screen, depending on whether a publishing target
 * exists.
 */
package com.privaro.publisher.controller;

import com.privaro.publisher.provider.KeyedProvider;
import com.privaro.publisher.provider.ProviderRegistry;
import com.privaro.publisher.provider.UnsplashImageProvider;
import com.privaro.publisher.service.BloggerService;
import com.privaro.publisher.service.ConfigService;
import com.privaro.publisher.service.FirstRun;
import com.privaro.publisher.service.GoogleCredentialsFile;
import com.privaro.publisher.service.KeyCheck;
import com.privaro.publisher.service.WordPressService;
import com.privaro.publisher.service.WordPressSiteService;
import com.privaro.publisher.util.AppPaths;
import com.privaro.publisher.util.LocaleManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import okhttp3.HttpUrl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A four-step wizard for first-time setup: welcome, then the AI-provider key,
 * then the image-provider key, then the publishing target.
 *
 * <p>The two key steps are one parametrised step ({@link KeyStep}): choosing a
 * provider, storing its key, testing it and offering the sign-up page are the
 * same job for both. A step shows its provider choice only when more than one
 * provider can be used.</p>
 *
 * <p>The key is checked before it is saved. A key that could not be checked is
 * saved when Next is pressed again; a key the provider
 * {@linkplain KeyCheck.Outcome#REJECTED rejected} blocks the step.</p>
 *
 * <p>The publishing-target step offers WordPress and Blogger. For Blogger the
 * user picks a Google credentials file; a file that is not accepted by
 * {@link GoogleCredentialsFile}, such as a web client, is refused.</p>
 *
 * @see Screens#showSetupWizard
 */
final class SetupWizard {

    private static final Logger log = LogManager.getLogger(SetupWizard.class);

    private final Stage stage;
    /**
     * Resolved once, when the wizard is created, so every text set below comes from the locale
     * that was active at that moment.
     */
    private final ResourceBundle bundle = LocaleManager.getInstance().getResourceBundle();
    private final ConfigService config = ConfigService.getInstance();

    /**
     * Fixed order: welcome, AI key, image key, target. The index field addresses this list, and
     * advance treats its last entry as the finishing step.
     */
    private final List<Step> steps;
    /**
     * Also kept outside the list because finish reads its Google connection state and asks it to
     * cancel an unfinished sign-in.
     */
    private final TargetStep targetStep;
    /**
     * Position of the shown step, from 0 to steps.size() - 1. Only show assigns it; the Back, Skip
     * and Next handlers all read it when they run.
     */
    private int index;

    private final Label lblProgress = new Label();
    private final Label lblTitle = new Label();
    private final Label lblDescription = new Label();
    private final Hyperlink lnkLanguage = new Hyperlink();

    private final StackPane content = new StackPane();

    /**
     * Stays hidden and unmanaged, taking no space, until finish fails; show hides it again through
     * clearFooter.
     */
    private final Label lblFooter = new Label();
    private final Button btnBack = new Button();
    private final Button btnSkip = new Button();
    private final Button btnNext = new Button();

    private final StackPane root = new StackPane();

    SetupWizard(Stage stage) {
        this.stage = stage;
        this.targetStep = new TargetStep();
        // The AI step offers only content generators that name a key setting. Each of them must be
        // a KeyedProvider, or the cast throws while the wizard is being built. The image step gets
        // a one-element list, so its provider choice stays hidden.
        this.steps = List.of(
                new WelcomeStep(),
                new KeyStep("setup.ai.title", "setup.ai.description", ConfigService.AI_PROVIDER,
                        ProviderRegistry.contentGenerators().stream()
                                .filter(p -> p.apiKeySetting() != null)
                                .map(KeyedProvider.class::cast)
                                .toList()),
                new KeyStep("setup.images.title", "setup.images.description",
                        ConfigService.IMAGE_PROVIDER,
                        List.<KeyedProvider>of(ProviderRegistry.imageProvider(UnsplashImageProvider.ID))),
                targetStep);

        // build must run first: show fills labels and the content pane that build has already
        // placed in the card.
        build();
        show(0);
    }

    Parent root() {
        return root;
    }

    private void build() {
        lblProgress.getStyleClass().add("text-muted");
        lblTitle.getStyleClass().add("title-2");
        lblTitle.setWrapText(true);
        lblDescription.getStyleClass().add("text-muted");
        lblDescription.setWrapText(true);

        // The language can be switched on the welcome step; the wizard is then
        // rebuilt in the new locale.
        boolean arabic = LocaleManager.getInstance().isRTL();
        // The link names the other language. In an RTL locale it offers English, otherwise Arabic,
        // and the click handler switches to that same locale.
        lnkLanguage.setText(bundle.getString(arabic ? "settings.language.english" : "settings.language.arabic"));
        lnkLanguage.setOnAction(e -> {
            LocaleManager.getInstance().setLocale(arabic ? LocaleManager.ENGLISH : LocaleManager.ARABIC);
            Screens.showSetupWizard(stage);
        });

        Region headerGap = new Region();
        HBox.setHgrow(headerGap, Priority.ALWAYS);
        HBox topRow = new HBox(lblProgress, headerGap, lnkLanguage);
        topRow.setAlignment(Pos.CENTER_LEFT);

        content.setAlignment(Pos.TOP_LEFT);
        // Keeps the content area at least 300 pixels tall whatever the current step needs, so
        // short steps do not shrink the card.
        content.setMinHeight(300);

        lblFooter.setWrapText(true);
        lblFooter.setManaged(false);
        lblFooter.setVisible(false);

        btnBack.setText(bundle.getString("setup.back"));
        // Back is hidden on step 0 (see show), so index - 1 never goes below zero. Going back runs
        // no step logic and saves nothing.
        btnBack.setOnAction(e -> show(index - 1));

        btnSkip.setText(bundle.getString("setup.skip"));
        btnSkip.getStyleClass().add("flat");
        // Skip moves on without calling the step's next method, so nothing the step collected is
        // checked or saved. On the last step it leads straight to finish.
        btnSkip.setOnAction(e -> advance());

        btnNext.getStyleClass().add("accent");
        btnNext.setDefaultButton(true);
        // The step decides when to advance. While a blocking background task runs, all three
        // buttons are disabled, so index cannot change before the step calls back.
        btnNext.setOnAction(e -> steps.get(index).next(this::advance));

        Region footerGap = new Region();
        HBox.setHgrow(footerGap, Priority.ALWAYS);
        HBox footer = new HBox(10, btnBack, footerGap, btnSkip, btnNext);
        footer.setAlignment(Pos.CENTER_LEFT);

        VBox card = new VBox(14, topRow, lblTitle, lblDescription, content, lblFooter, footer);
        card.getStyleClass().addAll("login-card", "setup-card");
        card.setMaxWidth(640);
        // Lets the card take only its preferred height inside the root StackPane instead of
        // stretching to fill the window.
        card.setMaxHeight(Region.USE_PREF_SIZE);
        VBox.setVgrow(content, Priority.ALWAYS);

        root.getStyleClass().add("root-pane");
        root.getChildren().add(card);
        StackPane.setMargin(card, new Insets(24));
    }

    private void show(int target) {
        index = target;
        Step step = steps.get(index);
        boolean first = index == 0;
        boolean last = index == steps.size() - 1;

        // The position is shown one-based. For example, index 1 of four steps passes 2 and 4 to
        // the "setup.step" pattern.
        lblProgress.setText(MessageFormat.format(bundle.getString("setup.step"), index + 1, steps.size()));
        lblTitle.setText(bundle.getString(step.titleKey));
        lblDescription.setText(bundle.getString(step.descriptionKey));
        // node() builds each step only once, so fields the user filled in are still there after
        // going Back and then forward again.
        content.getChildren().setAll(step.node());

        // A finish error from an earlier attempt is hidden whenever any step is shown.
        clearFooter();

        lnkLanguage.setVisible(first);
        btnBack.setVisible(!first);
        btnSkip.setVisible(!first);
        // Step 0 reads "start", the last step "finish", and every step in between "next". With one
        // step, the first-step label would win.
        btnNext.setText(bundle.getString(first ? "setup.start" : last ? "setup.finish" : "setup.next"));
    }

    private void advance() {
        // Called by the step's callback or by Skip. Past the last step there is nothing to show,
        // so the wizard closes through finish.
        if (index < steps.size() - 1) {
            show(index + 1);
        } else {
            finish();
        }
    }

    private void finish() {
        try {
            // A Google sign-in started here but never completed is cancelled
            // before the wizard is left.
            if (!targetStep.googleConnected) {
                targetStep.cancelPendingSignIn();
            }

            // Completion is recorded before the screen changes. If this throws, the catch below
            // keeps the user on the wizard with an error in the footer.
            FirstRun.markCompleted();

            // Without a configured target, land on the login screen instead of
            // the dashboard.
            boolean hasTarget = targetStep.googleConnected
                    || !WordPressSiteService.getInstance().getAllSites().isEmpty();

            if (hasTarget) {
                Screens.showDashboard(stage);
            } else {
                Screens.showLogin(stage);
            }
        } catch (IOException | RuntimeException e) {
            log.error("Could not leave the setup wizard", e);
            // Any IOException or RuntimeException from the calls above lands here. The footer is
            // made managed as well as visible so it takes space in the card.
            status(lblFooter, Tone.FAILURE, text("setup.finish.error", reason(e)));
            lblFooter.setManaged(true);
            lblFooter.setVisible(true);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Shared plumbing
    // --------------------------------------------------------------------------------------------

    private void clearFooter() {
        lblFooter.setManaged(false);
        lblFooter.setVisible(false);
    }

    /** Disables the navigation buttons while a blocking background task runs. */
    private void setBusy(boolean busy) {
        // All three buttons move together, so Back, Skip and Next are never out of step with each
        // other during a task.
        btnBack.setDisable(busy);
        btnSkip.setDisable(busy);
        btnNext.setDisable(busy);
    }

    private String text(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }

    /**
     * Falls back to the exception's class name when the message is null or blank. For example, an
     * IOException thrown without a message yields "IOException". A null throwable yields an empty
     * string.
     */
    private static String reason(Throwable e) {
        if (e == null) {
            return "";
        }
        return e.getMessage() != null && !e.getMessage().isBlank()
                ? e.getMessage()
                : e.getClass().getSimpleName();
    }

    private static void status(Label label, Tone tone, String message) {
        // All tone classes are removed first, so a label reused for several results carries only
        // the style of the latest one.
        label.getStyleClass().removeAll("status-success", "status-failure", "status-warning", "text-muted");

        // The switch covers all four Tone values, so every label gets exactly one style class and
        // one icon literal.
        String icon = switch (tone) {
            case SUCCESS -> {
                label.getStyleClass().add("status-success");
                yield "fth-check-circle";
            }
            case WARNING -> {
                label.getStyleClass().add("status-warning");
                yield "fth-alert-triangle";
            }
            case FAILURE -> {
                label.getStyleClass().add("status-failure");
                yield "fth-x-circle";
            }
            case INFO -> {
                label.getStyleClass().add("text-muted");
                yield "fth-info";
            }
        };

        FontIcon graphic = new FontIcon(icon);
        graphic.setIconSize(16);
        label.setGraphic(graphic);
        label.setGraphicTextGap(8);
        label.setText(message);
    }

    private static Label statusLabel() {
        Label label = new Label();
        label.setWrapText(true);
        // Keeps a wrapped label from being squeezed below its preferred height, so long messages
        // are not cut off.
        label.setMinHeight(Region.USE_PREF_SIZE);
        return label;
    }

    private static Label fieldLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("text-bold");
        return label;
    }

    private static Label hint(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("text-muted");
        label.setWrapText(true);
        label.setMinHeight(Region.USE_PREF_SIZE);
        return label;
    }

    private static Button iconButton(String text, String icon) {
        Button button = new Button(text);
        FontIcon graphic = new FontIcon(icon);
        graphic.setIconSize(16);
        button.setGraphic(graphic);
        return button;
    }

    /**
     * Wraps work in a JavaFX Task on a new daemon thread, so a hanging network call does not keep
     * the JVM alive on exit. The succeeded and failed handlers run on the JavaFX Application
     * thread, which lets onDone and onError update controls directly. With blocking set, the
     * navigation buttons are disabled for the whole run.
     */
    private <T> void runInBackground(String threadName, boolean blocking,
                                     Callable<T> work,
                                     Consumer<T> onDone, Consumer<Throwable> onError) {
        Task<T> task = new Task<>() {
            @Override
            protected T call() throws Exception {
                return work.call();
            }
        };

        // The buttons are enabled again before the callback runs, so a callback that starts
        // another blocking task can disable them again.
        task.setOnSucceeded(e -> {
            if (blocking) {
                setBusy(false);
            }
            onDone.accept(task.getValue());
        });
        task.setOnFailed(e -> {
            if (blocking) {
                setBusy(false);
            }
            onError.accept(task.getException());
        });

        // The buttons are disabled before the thread starts, so no click can slip in between
        // starting the work and locking the controls.
        if (blocking) {
            setBusy(true);
        }

        Thread thread = new Thread(task, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    private void openInBrowser(String url) {
        try {
            // When the desktop API is unsupported, nothing happens and nothing is reported. A bad
            // URI or a failed browse is only logged.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch (Exception e) {
            log.warn("Could not open {} in the browser: {}", url, e.getMessage());
        }
    }

    // --------------------------------------------------------------------------------------------
    // Steps
    // --------------------------------------------------------------------------------------------

    private abstract static class Step {
        /**
         * Bundle keys for the header, read by show each time the step is displayed.
         */
        final String titleKey;
        final String descriptionKey;
        private Node node;

        Step(String titleKey, String descriptionKey) {
            this.titleKey = titleKey;
            this.descriptionKey = descriptionKey;
        }

        /**
         * Builds the content lazily on first display and returns the same node from then on. Steps
         * keep their controls in fields, so their state lasts as long as the wizard.
         */
        final Node node() {
            if (node == null) {
                node = build();
            }
            return node;
        }

        abstract Node build();

        /** {@code proceed} runs when the step is complete, possibly after awaiting something. */
        void next(Runnable proceed) {
            // The default finishes at once. Steps that check or save something override this and
            // may call proceed later, or not at all.
            proceed.run();
        }
    }

    /** The first step names what is coming; it does not configure anything. */
    private final class WelcomeStep extends Step {

        WelcomeStep() {
            super("setup.welcome.title", "setup.welcome.description");
        }

        @Override
        Node build() {
            // Three icon rows and a note. Nothing on this step is editable, so it keeps the
            // default next.
            VBox box = new VBox(14,
                    row("fth-cpu", "setup.welcome.ai"),
                    row("fth-image", "setup.welcome.images"),
                    row("fth-send", "setup.welcome.target"),
                    hint(bundle.getString("setup.welcome.note"))
            );
            box.setPadding(new Insets(8, 0, 0, 0));
            return box;
        }

        private Node row(String icon, String key) {
            FontIcon graphic = new FontIcon(icon);
            graphic.setIconSize(18);
            graphic.getStyleClass().add("accent");

            Label label = new Label(bundle.getString(key), graphic);
            label.setGraphicTextGap(12);
            label.setWrapText(true);
            label.setMinHeight(Region.USE_PREF_SIZE);
            return label;
        }
    }

    /** A step that collects one provider's API key. */
    private final class KeyStep extends Step {

        /**
         * The config setting that records which provider was chosen. save writes it together with
         * the key.
         */
        private final String selectionSetting;
        /**
         * Must not be empty: build falls back to the first entry when the saved choice matches no
         * provider.
         */
        private final List<KeyedProvider> providers;

        private final ComboBox<KeyedProvider> cmbProvider = new ComboBox<>();
        private final PasswordField txtKey = new PasswordField();
        private final Hyperlink lnkGetKey = new Hyperlink();
        private final Label lblStatus = statusLabel();

        /** What was last checked, and what was found. A key that has not been checked is always checked once. */
        private String checkedFor;
        private KeyCheck.Result checkedResult;

        KeyStep(String titleKey, String descriptionKey, String selectionSetting, List<KeyedProvider> providers) {
            super(titleKey, descriptionKey);
            this.selectionSetting = selectionSetting;
            this.providers = providers;
        }

        @Override
        Node build() {
            cmbProvider.getItems().setAll(providers);
            cmbProvider.setMaxWidth(Double.MAX_VALUE);
            cmbProvider.setConverter(new StringConverter<>() {
                @Override
                public String toString(KeyedProvider provider) {
                    return provider == null ? "" : provider.displayName();
                }

                @Override
                public KeyedProvider fromString(String s) {
                    return null;
                }
            });

            // The saved provider id picks the initial selection. With no match, for example when
            // nothing is saved yet, the first provider is selected.
            String current = config.get(selectionSetting);
            cmbProvider.getSelectionModel().select(providers.stream()
                    .filter(p -> p.id().equals(current))
                    .findFirst()
                    .orElse(providers.get(0)));
            // The listener is added after the initial selection, so that selection does not
            // trigger it; providerChanged is called once, explicitly, further down.
            cmbProvider.valueProperty().addListener((obs, was, now) -> providerChanged());

            Label lblProvider = fieldLabel(bundle.getString("setup.key.provider"));
            boolean choice = providers.size() > 1;
            lblProvider.setVisible(choice);
            lblProvider.setManaged(choice);
            cmbProvider.setVisible(choice);
            cmbProvider.setManaged(choice);

            lnkGetKey.setGraphic(smallIcon("fth-external-link"));
            // Reads the selection when clicked, so the page belongs to whichever provider is
            // chosen then. The link is hidden when the provider has no page.
            lnkGetKey.setOnAction(e -> openInBrowser(provider().apiKeyPage()));

            Button btnTest = iconButton(bundle.getString("setup.key.test"), "fth-zap");
            btnTest.setOnAction(e -> test());

            HBox keyRow = new HBox(8, txtKey, btnTest);
            HBox.setHgrow(txtKey, Priority.ALWAYS);

            // Fills the link text, the prompt and the status for the initial selection. The combo
            // box must already have a value at this point.
            providerChanged();

            return new VBox(8,
                    lblProvider,
                    cmbProvider,
                    fieldLabel(bundle.getString("setup.key.label")),
                    keyRow,
                    lnkGetKey,
                    lblStatus
            );
        }

        private Node smallIcon(String literal) {
            FontIcon icon = new FontIcon(literal);
            icon.setIconSize(14);
            return icon;
        }

        private KeyedProvider provider() {
            return cmbProvider.getValue();
        }

        /** Refreshes the key link, the prompt and the status for the selected provider. */
        private void providerChanged() {
            KeyedProvider provider = provider();

            lnkGetKey.setText(text("setup.key.get", provider.displayName()));
            boolean hasPage = provider.apiKeyPage() != null;
            lnkGetKey.setVisible(hasPage);
            lnkGetKey.setManaged(hasPage);

            // The prompt tells the user whether a key is already stored for this provider, which
            // is also what next uses to treat an empty field as "keep".
            txtKey.setPromptText(bundle.getString(config.hasKey(provider.apiKeySetting())
                    ? "setup.key.prompt.saved"
                    : "setup.key.prompt"));

            // Clears any earlier result. The stored check is not cleared, because its fingerprint
            // includes the provider id and no longer matches.
            lblStatus.setGraphic(null);
            lblStatus.setText("");
        }

        private String key() {
            // Surrounding spaces are dropped, so a pasted key with a trailing space is checked and
            // saved without it.
            return txtKey.getText() == null ? "" : txtKey.getText().trim();
        }

        private static String fingerprint(KeyedProvider provider, String key) {
            // Joins the provider id and the key with a newline. For example, provider "p" and key
            // "abc" give "p\nabc". A change to either one means the key is checked again.
            return provider.id() + '\n' + key;
        }

        private void test() {
            // An empty field is reported as a warning and no request is made.
            if (key().isEmpty()) {
                status(lblStatus, Tone.WARNING, bundle.getString("setup.key.empty"));
                return;
            }
            // Runs the same check as Next but does nothing after it, apart from recording and
            // showing the result.
            check(result -> { });
        }

        /** Checks the key against the provider, off the JavaFX thread, and reports what was found. */
        private void check(Consumer<KeyCheck.Result> then) {
            // Provider and key are captured now, so the fingerprint describes what was actually
            // sent even if the user edits the field while the check runs.
            KeyedProvider provider = provider();
            String key = key();

            status(lblStatus, Tone.INFO, bundle.getString("setup.key.checking"));

            // Blocking: the navigation buttons stay disabled until the result arrives.
            runInBackground("setup-key-check", true,
                    () -> provider.checkKey(key),
                    result -> {
                        checkedFor = fingerprint(provider, key);
                        checkedResult = result;
                        showResult(result);
                        then.accept(result);
                    },
                    error -> {
                        log.warn("Key check for {} threw", provider.id(), error);
                        checkedFor = fingerprint(provider, key);
                        // An exception from the check is stored as FAILED with HTTP status 0. It
                        // therefore reads as "could not check", shows 0 as the status, and the
                        // next press of Next saves the key.
                        checkedResult = new KeyCheck.Result(KeyCheck.Outcome.FAILED, 0);
                        showResult(checkedResult);
                        then.accept(checkedResult);
                    });
        }

        private void showResult(KeyCheck.Result result) {
            // REJECTED shows as a failure. UNREACHABLE and FAILED show as warnings with the
            // save-anyway hint, since Next will save them on a second press.
            switch (result.outcome()) {
                case VALID -> status(lblStatus, Tone.SUCCESS, bundle.getString("setup.key.valid"));
                case REJECTED -> status(lblStatus, Tone.FAILURE, bundle.getString("setup.key.rejected"));
                case UNREACHABLE -> status(lblStatus, Tone.WARNING,
                        bundle.getString("setup.key.unreachable") + ' ' + bundle.getString("setup.key.save.anyway"));
                case FAILED -> status(lblStatus, Tone.WARNING,
                        text("setup.key.failed", String.valueOf(result.httpStatus())) + ' '
                                + bundle.getString("setup.key.save.anyway"));
                // UNSUPPORTED shows nothing, because there was no verdict to report.
                case UNSUPPORTED -> {
                    lblStatus.setGraphic(null);
                    lblStatus.setText("");
                }
            }
        }

        @Override
        void next(Runnable proceed) {
            KeyedProvider provider = provider();
            String key = key();

            // An empty field never reaches the provider.
            if (key.isEmpty()) {
                // An empty field is not an error when a key is already saved:
                // that means "keep what is there", so only persist the choice.
                if (config.hasKey(provider.apiKeySetting())) {
                    save(provider, null, proceed);
                } else {
                    // With no key typed and none stored, nothing is saved, not even the provider
                    // choice.
                    proceed.run();
                }
                return;
            }

            // True only when the last check was for this exact provider and key and it produced a
            // result.
            boolean alreadyChecked = fingerprint(provider, key).equals(checkedFor) && checkedResult != null;

            if (alreadyChecked) {
                if (checkedResult.outcome() == KeyCheck.Outcome.REJECTED) {
                    // Still a key that does not work: say so again.
                    showResult(checkedResult);
                    return;
                }
                // Reached for VALID, UNREACHABLE, FAILED and UNSUPPORTED results. For example, if
                // "abc" failed to check on the first press, a second press with "abc" unchanged
                // saves it without another request.
                save(provider, key, proceed);
                return;
            }

            check(result -> {
                // Only a valid or UNSUPPORTED result advances on the first press. Every other
                // result is now recorded, so the alreadyChecked branch handles the next press.
                if (result.valid() || result.outcome() == KeyCheck.Outcome.UNSUPPORTED) {
                    save(provider, key, proceed);
                }
                // Otherwise the user stays on the step; a key that could not be
                // checked is saved on the next press, a rejected one never.
            });
        }

        /**
         * A null key writes only the provider choice and leaves any stored key as it is.
         */
        private void save(KeyedProvider provider, String key, Runnable proceed) {
            try {
                if (key != null) {
                    config.set(provider.apiKeySetting(), key);
                }
                config.set(selectionSetting, provider.id());
                // The configuration is written to disk before proceed, so the wizard moves on only
                // when saving succeeded. On failure the user stays on the step and sees the
                // reason.
                config.saveConfig();
                proceed.run();
            } catch (IOException e) {
                log.error("Could not save the key for {}", provider.id(), e);
                status(lblStatus, Tone.FAILURE, text("setup.key.save.error", reason(e)));
            }
        }
    }

    /**
     * The last step: where finished articles go, a WordPress site or a Blogger
     * account. WordPress is selected first.
     */
    private final class TargetStep extends Step {

        /**
         * Used only to test a site's connection before it is added.
         */
        private final WordPressService wordPressService = new WordPressService();
        private final WordPressSiteService siteService = WordPressSiteService.getInstance();

        // ---- WordPress ----
        private final ToggleButton tglWordPress = new ToggleButton();
        private final TextField txtUrl = new TextField();
        private final TextField txtUsername = new TextField();
        private final PasswordField txtPassword = new PasswordField();
        private final Button btnSaveSite = iconButton("", "fth-check");
        private final Label lblSite = statusLabel();
        /**
         * Set only after a site passed the test and was added. From then on the fields are locked
         * and next no longer saves.
         */
        private boolean siteSaved;

        // ---- Blogger ----
        private final Label lblCredentials = statusLabel();
        private final Button btnSignIn = iconButton("", "fth-log-in");
        private final Label lblGoogle = statusLabel();
        /**
         * Package-visible because finish reads it to choose the next screen and to decide whether
         * to cancel a sign-in.
         */
        boolean googleConnected;

        // Whether a sign-in was started here, so that it can be cancelled on leaving.
        private boolean signInStarted;

        TargetStep() {
            super("setup.target.title", "setup.target.description");
        }

        @Override
        Node build() {
            ToggleButton tglBlogger = new ToggleButton(bundle.getString("setup.target.blogger"));
            tglWordPress.setText(bundle.getString("setup.target.wordpress"));

            ToggleGroup group = new ToggleGroup();
            tglWordPress.setToggleGroup(group);
            tglBlogger.setToggleGroup(group);
            tglWordPress.setSelected(true);
            // Clicking the selected toggle again would leave none selected;
            // refuse the deselection instead.
            group.selectedToggleProperty().addListener((obs, was, now) -> {
                if (now == null) {
                    // was is the toggle that lost its selection, so selecting it again undoes the
                    // click.
                    was.setSelected(true);
                }
            });

            Node wordPress = buildWordPress();
            Node blogger = buildBlogger();
            // Each pane follows its toggle for both visibility and layout, so the hidden pane
            // takes no space.
            wordPress.visibleProperty().bind(tglWordPress.selectedProperty());
            wordPress.managedProperty().bind(tglWordPress.selectedProperty());
            blogger.visibleProperty().bind(tglBlogger.selectedProperty());
            blogger.managedProperty().bind(tglBlogger.selectedProperty());

            return new VBox(14, new HBox(8, tglWordPress, tglBlogger), wordPress, blogger);
        }

        // ---- WordPress ----

        private Node buildWordPress() {
            txtUrl.setPromptText(bundle.getString("setup.wp.url.prompt"));
            btnSaveSite.setText(bundle.getString("setup.wp.save"));
            btnSaveSite.setOnAction(e -> saveSite(() -> { }));

            return new VBox(8,
                    fieldLabel(bundle.getString("setup.wp.url")),
                    txtUrl,
                    fieldLabel(bundle.getString("setup.wp.username")),
                    txtUsername,
                    fieldLabel(bundle.getString("setup.wp.password")),
                    txtPassword,
                    hint(bundle.getString("setup.wp.hint")),
                    btnSaveSite,
                    lblSite
            );
        }

        /**
         * A field holding only whitespace counts as empty.
         */
        private boolean siteFieldsFilled() {
            return !txtUrl.getText().isBlank()
                    && !txtUsername.getText().isBlank()
                    && !txtPassword.getText().isBlank();
        }

        private void saveSite(Runnable then) {
            if (!siteFieldsFilled()) {
                status(lblSite, Tone.WARNING, bundle.getString("setup.wp.fill"));
                return;
            }

            // The URL is normalised before the security check, so the check and the saved site see
            // the same string.
            String url = WordPressService.normalizeUrl(txtUrl.getText());
            String username = txtUsername.getText().trim();
            String password = txtPassword.getText().trim();

            if (!WordPressService.isSecureUrl(url)) {
                status(lblSite, Tone.FAILURE, bundle.getString("setup.wp.insecure"));
                return;
            }
            // The field shows the normalised URL, which is what gets tested and saved.
            txtUrl.setText(url);

            status(lblSite, Tone.INFO, bundle.getString("setup.wp.testing"));
            // Disabled along with the navigation buttons. It is enabled again only on failure, so
            // a saved site cannot be added twice from here.
            btnSaveSite.setDisable(true);

            runInBackground("setup-wp-test", true,
                    () -> {
                        // addSite runs only if testConnection returns without throwing, so a site
                        // that fails the test is never added.
                        wordPressService.testConnection(url, username, password);
                        return siteService.addSite(siteName(url), url, username, password);
                    },
                    site -> {
                        // then is an empty action for the Save button, and the wizard's proceed
                        // when called from next.
                        siteSaved = true;
                        // The site is saved; lock the fields.
                        txtUrl.setDisable(true);
                        txtUsername.setDisable(true);
                        txtPassword.setDisable(true);
                        status(lblSite, Tone.SUCCESS, bundle.getString("setup.wp.saved"));
                        then.run();
                    },
                    error -> {
                        log.warn("WordPress site check failed in setup", error);
                        // The fields stay editable after a failure, so the user can correct them
                        // and try again.
                        btnSaveSite.setDisable(false);
                        status(lblSite, Tone.FAILURE, text("setup.wp.failed", reason(error)));
                    });
        }

        private String siteName(String url) {
            HttpUrl parsed = HttpUrl.parse(url);
            return parsed != null ? parsed.host() : url;
        }

        // ---- Blogger ----

        private Node buildBlogger() {
            Hyperlink lnkConsole = new Hyperlink(bundle.getString("setup.blogger.console"));
            lnkConsole.setOnAction(e -> openInBrowser("https://console.cloud.google.com/apis/credentials"));

            Button btnChoose = iconButton(bundle.getString("setup.blogger.choose"), "fth-upload");
            btnChoose.setOnAction(e -> chooseCredentials());

            btnSignIn.setText(bundle.getString("setup.blogger.signin"));
            btnSignIn.setOnAction(e -> signIn());

            // Sets the initial file status and whether sign-in is possible, before the pane is
            // first shown.
            refreshCredentials(null);

            return new VBox(10,
                    hint(bundle.getString("setup.blogger.hint")),
                    lnkConsole,
                    lblCredentials,
                    btnChoose,
                    btnSignIn,
                    lblGoogle);
        }

        /** @param justInstalled the message a successful import deserves, in place of the generic "found" */
        private void refreshCredentials(String justInstalled) {
            // Checked again on every call, so the status reflects a file installed a moment ago.
            boolean available = BloggerService.getInstance().hasCredentialsFile();
            if (available) {
                status(lblCredentials, Tone.SUCCESS,
                        justInstalled != null ? justInstalled : bundle.getString("setup.blogger.file.found"));
            } else {
                status(lblCredentials, Tone.WARNING, bundle.getString("setup.blogger.file.missing"));
            }
            // Sign-in is possible only when a credentials file exists and no account is connected
            // yet.
            btnSignIn.setDisable(!available || googleConnected);
        }

        /** Imports a file the user picked, after refusing anything {@link GoogleCredentialsFile} does not accept. */
        private void chooseCredentials() {
            FileChooser chooser = new FileChooser();
            chooser.setTitle(bundle.getString("setup.blogger.choose"));
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON", "*.json"));

            // The dialog is modal to the wizard's stage. It returns null when the user cancels,
            // and then nothing changes.
            File chosen = chooser.showOpenDialog(stage);
            if (chosen == null) {
                return;
            }

            // Only an OK result leads to installation. Each refused result keeps the current file
            // and shows its own message.
            switch (GoogleCredentialsFile.check(chosen.toPath())) {
                case WEB_CLIENT -> status(lblCredentials, Tone.FAILURE, bundle.getString("setup.blogger.file.web"));
                case NOT_CREDENTIALS -> status(lblCredentials, Tone.FAILURE, bundle.getString("setup.blogger.file.invalid"));
                case UNREADABLE -> status(lblCredentials, Tone.FAILURE, bundle.getString("setup.blogger.file.unreadable"));
                case OK -> {
                    try {
                        installCredentials(chosen.toPath());
                        refreshCredentials(bundle.getString("setup.blogger.file.installed"));
                    } catch (IOException | RuntimeException e) {
                        log.error("Could not copy the chosen credentials file", e);
                        status(lblCredentials, Tone.FAILURE, text("setup.blogger.file.error", reason(e)));
                    }
                }
            }
        }

        /**
         * Installs the file. If it differs from the one already installed, any
         * sign-in for the previous client is cancelled and cleared.
         */
        private void installCredentials(Path chosen) throws IOException {
            Path current = AppPaths.dataDir().resolve(GoogleCredentialsFile.FILE_NAME);
            // Files.mismatch returns -1 when both files have identical bytes. The isRegularFile
            // check comes first because mismatch fails when there is no installed file yet; in
            // that case the file counts as changed.
            boolean unchanged = Files.isRegularFile(current) && Files.mismatch(chosen, current) == -1L;

            // The comparison above is made before installing, against the file at the installed
            // path.
            GoogleCredentialsFile.install(chosen);

            // A different client file makes an existing sign-in useless, so the pending login is
            // cancelled, the stored Google credentials are cleared, and this step's Google status
            // is reset.
            if (!unchanged) {
                BloggerService blogger = BloggerService.getInstance();
                blogger.cancelLogin();
                blogger.clearCredentials();
                googleConnected = false;
                signInStarted = false;
                lblGoogle.setGraphic(null);
                lblGoogle.setText("");
            }
        }

        /** Ends the sign-in this wizard started, if any. */
        void cancelPendingSignIn() {
            // A sign-in that this wizard never started is left alone.
            if (signInStarted) {
                BloggerService.getInstance().cancelLogin();
            }
        }

        private void signIn() {
            // Set before the task starts, so finish can cancel the login even while it is still
            // waiting for the user.
            signInStarted = true;
            status(lblGoogle, Tone.INFO, bundle.getString("setup.blogger.signing"));
            btnSignIn.setDisable(true);

            // Not blocking: the navigation buttons stay enabled while the user completes the
            // sign-in elsewhere.
            runInBackground("setup-google-login", false,
                    () -> {
                        BloggerService.getInstance().login();
                        return null;
                    },
                    done -> {
                        // The sign-in button stays disabled after success, and refreshCredentials
                        // keeps it disabled from now on.
                        googleConnected = true;
                        status(lblGoogle, Tone.SUCCESS, bundle.getString("setup.blogger.signed"));
                    },
                    error -> {
                        log.error("Google sign-in failed in setup", error);
                        // Only a failure enables the button again, so a retry is possible.
                        btnSignIn.setDisable(false);
                        status(lblGoogle, Tone.FAILURE, text("setup.blogger.failed", reason(error)));
                    });
        }

        @Override
        void next(Runnable proceed) {
            // A WordPress site that was typed but never saved is not silently
            // dropped at the finish line.
            if (tglWordPress.isSelected() && siteFieldsFilled() && !siteSaved) {
                // saveSite receives proceed, so the wizard moves on only after the site passed its
                // test and was added. Empty or insecure fields leave the user on the step with a
                // message.
                saveSite(proceed);
                return;
            }
            // Reached when Blogger is selected, when the WordPress fields are incomplete, or when
            // a site was already saved.
            proceed.run();
        }
    }

    /**
     * Chooses both the style class and the icon that status gives a label.
     */
    private enum Tone { INFO, SUCCESS, WARNING, FAILURE }
}
