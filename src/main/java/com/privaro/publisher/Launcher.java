package com.privaro.publisher;

import com.privaro.publisher.util.AppWindow;

import javafx.application.Application;

/**
 * The runnable entry point of the application: a plain class that prepares
 * the window preview and then launches {@link MainApp}.
 */
public class Launcher {

    /**
     * Passing MainApp.class lets this entry class stay a plain class rather than an Application.
     */
    public static void main(String[] args) {
        // Called before the JavaFX toolkit is launched
        AppWindow.enablePreview();
        Application.launch(MainApp.class, args);
    }
}
