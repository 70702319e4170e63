package com.privaro.publisher.util;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

/**
 * The application's window icon and logo, both drawn from one image resource.
 *
 * <p>The image shipped is a blank, transparent placeholder until the program's own art is added
 * under the same name.</p>
 */
public final class AppIcons {

    private static final String IMAGE = "/com/privaro/publisher/images/app-icon.png";

    private AppIcons() {
    }

    /**
     * Sets the application icon on a stage (the main window or a dialog).
     *
     * @param stage the stage whose window icons are replaced
     */
    public static void applyTo(Stage stage) {
        stage.getIcons().setAll(image());
    }

    /**
     * Creates the logo shown in a window's title row.
     *
     * @param size the logo's width and height in pixels
     * @return a new node, since a node can have only one parent
     */
    public static Node logo(int size) {
        ImageView view = new ImageView(image());
        view.setFitWidth(size);
        view.setFitHeight(size);
        view.setPreserveRatio(true);
        view.setSmooth(true);
        return view;
    }

    private static Image image() {
        return new Image(AppIcons.class.getResource(IMAGE).toExternalForm());
    }
}
