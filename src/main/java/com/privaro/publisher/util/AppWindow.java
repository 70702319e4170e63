package com.privaro.publisher.util;

import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.HeaderBar;
import javafx.scene.layout.HeaderDragType;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Creates the application's main scenes and prepares custom extended windows.
 *
 * <p>Main windows use JavaFX extended window decorations where supported. The extended title
 * area inherits the active theme colors from the scene stylesheets, while the native window
 * frame and system buttons remain operating-system controlled.</p>
 */
public final class AppWindow {

    /**
     * Sets the system property that enables JavaFX preview features. Call before JavaFX starts.
     */
    public static void enablePreview() {
        // Must be set before the JavaFX toolkit starts; the extended-window API used here depends
        // on it.
        System.setProperty("javafx.enablePreview", "true");
    }

    private AppWindow() {
    }

    /**
     * Applies the common extended-window behavior and minimum size to a main stage.
     *
     * @param stage the stage being prepared
     */
    public static void initialize(Stage stage) {
        // initStyle only works before the stage is first shown. Where extended windows aren't
        // supported, the stage falls back to normal OS decorations.
        stage.initStyle(Platform.isSupported(ConditionalFeature.EXTENDED_WINDOW)
                ? StageStyle.EXTENDED
                : StageStyle.DECORATED);
        HeaderBar.setPrefButtonHeight(stage, 60);
        stage.setMinWidth(1000);
        stage.setMinHeight(720);
    }

    /**
     * Creates the app's standard title-bar row. Content with its own top bar is merged into
     * that row; other content gets the app logo and title.
     *
     * @param content the screen shown below the title row
     * @return a scene with an extended-window header
     */
    public static Scene createScene(Parent content) {
        Node toolbar;
        // Only a BorderPane with this style class gives up its top bar. The bar is detached first
        // so it doesn't have two parents.
        if (content instanceof BorderPane dashboard
                && content.getStyleClass().contains("publisher-dashboard")) {
            toolbar = dashboard.getTop();
            dashboard.setTop(null);
        } else {
            Label title = new Label(LocaleManager.getInstance().getString("app.title"));
            title.getStyleClass().add("title-4");
            toolbar = new HBox(12, AppIcons.logo(28), title);
            ((HBox) toolbar).setAlignment(Pos.CENTER_LEFT);
            toolbar.getStyleClass().add("window-brand");
        }

        HeaderBar header = new HeaderBar();
        header.getStyleClass().add("window-header");
        header.setCenter(toolbar);
        HeaderBar.setAlignment(toolbar, Pos.CENTER_LEFT);
        // The whole toolbar, including empty space, drags the window.
        HeaderBar.setDragType(toolbar, HeaderDragType.DRAGGABLE_SUBTREE);
        // Exempts buttons and combo boxes so clicks reach them. It only sees the nodes present
        // now, so controls added later stay draggable.
        keepControlsInteractive(toolbar);

        BorderPane shell = new BorderPane(content);
        shell.setTop(header);
        shell.getStyleClass().add("app-shell");
        shell.getStylesheets().add(AppWindow.class.getResource("/com/privaro/publisher/view/styles.css").toExternalForm());

        Scene scene = new Scene(shell);
        // The property only holds the listener weakly; the scene's properties keep a strong
        // reference so the fill keeps following the theme for the scene's lifetime.
        BooleanProperty darkMode = ThemeManager.getInstance().darkModeProperty();
        // The fill shows through around the header, so it follows the theme's header color.
        scene.setFill(headerFill(darkMode.get()));
        ChangeListener<Boolean> fillListener =
                (obs, was, dark) -> Platform.runLater(() -> scene.setFill(headerFill(dark)));
        scene.getProperties().put(ChangeListener.class, fillListener);
        darkMode.addListener(new WeakChangeListener<>(fillListener));

        LocaleManager.getInstance().applyOrientation(scene);
        return scene;
    }

    private static Color headerFill(boolean dark) {
        return Color.web(dark
                ? AppColors.HEADER_DARK
                : AppColors.HEADER_LIGHT);
    }

    private static void keepControlsInteractive(Node node) {
        if (node instanceof ButtonBase || node instanceof ComboBoxBase) {
            HeaderBar.setDragType(node, HeaderDragType.NONE);
        } else if (node instanceof Parent parent) {
            parent.getChildrenUnmodifiable().forEach(AppWindow::keepControlsInteractive);
        }
    }
}
