package com.privaro.publisher.controller;

import com.privaro.publisher.util.LocaleManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Opens sub-screens as closable tabs of a TabPane — one tab per FXML screen.
 *
 * A sub-screen's controller reaches its tab through the marker this class stamps on the
 * sub-screen's root node ({@code handleClose} calls {@link #close(Node)}), so closing
 * works from anywhere inside the sub-screen. {@code onLeave} fires whenever focus leaves
 * the tab (switching to another tab or closing it).
 */
final class WorkspaceTabs {

    private static final String TAB_KEY = "publisher.workspace.tab";

    private final TabPane pane;
    /**
     * Keyed by FXML path, so each screen has at most one tab. The close handler removes the entry.
     */
    private final Map<String, Tab> open = new HashMap<>();

    WorkspaceTabs(TabPane pane) {
        this.pane = pane;
    }

    /**
     * Opens {@code fxmlPath} in a tab titled from {@code titleKey}; re-selects the
     * existing tab instead when that screen is already open. {@code onClosed} receives
     * the sub-screen's controller.
     */
    <C> void open(String fxmlPath, String titleKey, String iconLiteral,
                  Runnable onLeave, Consumer<C> onClosed) throws IOException {
        Tab existing = open.get(fxmlPath);
        if (existing != null) {
            // For a screen that is already open, the new onLeave and onClosed are ignored and the
            // first tab's callbacks stay in effect.
            pane.getSelectionModel().select(existing);
            return;
        }
        ResourceBundle bundle = LocaleManager.getInstance().getResourceBundle();
        FXMLLoader loader = new FXMLLoader(WorkspaceTabs.class.getResource(fxmlPath), bundle);
        Parent root = loader.load();
        C controller = loader.getController();

        Tab tab = new Tab(bundle.getString(titleKey), root);
        tab.setGraphic(new FontIcon(iconLiteral));
        tab.setClosable(true);
        // This marker is how close(Node) finds the tab from any node within the screen.
        root.getProperties().put(TAB_KEY, tab);

        tab.setOnSelectionChanged(e -> {
            // Skipped once the tab is no longer in a pane; in that case the close handler runs
            // onLeave instead.
            if (!tab.isSelected() && tab.getTabPane() != null && onLeave != null) {
                onLeave.run();
            }
        });
        tab.setOnClosed(e -> {
            open.remove(fxmlPath);
            if (onLeave != null) {
                onLeave.run();
            }
            if (onClosed != null) {
                onClosed.accept(controller);
            }
        });
        // Registered only after a successful load, so a failed FXML load leaves no entry behind.
        open.put(fxmlPath, tab);
        pane.getTabs().add(tab);
        pane.getSelectionModel().select(tab);
    }

    /**
     * Closes the tab that {@code node} belongs to (removed from the pane, close handler
     * run), at any nesting depth. Nodes not inside a tab are closed as plain stages instead.
     */
    static void close(Node node) {
        // Checks the node itself, then each ancestor, up to the root.
        for (Node n = node; n != null; n = n.getParent()) {
            if (n.getProperties().get(TAB_KEY) instanceof Tab tab) {
                closeTab(tab);
                return;
            }
        }
        // A node with no scene is left alone.
        if (node.getScene() != null) {
            Window window = node.getScene().getWindow();
            if (window instanceof Stage stage) {
                stage.close();
            }
        }
    }

    private static void closeTab(Tab tab) {
        TabPane tabPane = tab.getTabPane();
        // A tab that is already out of a pane is ignored, so its close handler is not run a second
        // time.
        if (tabPane == null) {
            return;
        }
        tabPane.getTabs().remove(tab);
        // Removing a tab does not fire its close handler; run it explicitly so the
        // bookkeeping (open-tab map, onLeave, onClosed) also happens for code-closes.
        EventHandler<Event> handler = tab.getOnClosed();
        if (handler != null) {
            handler.handle(new Event(Tab.CLOSED_EVENT));
        }
    }
}
