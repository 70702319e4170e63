package com.norsavo.updater.fx;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Turns {@link Notes} into JavaFX text: body text stays themeable &mdash; it
 * paints itself with whatever colour its owner's stylesheet gives its
 * {@code -fx-text-fill}.
 */
final class NotesView {

    private NotesView() {}

    /** The notes as a block of text, scrolling once they outgrow a window. */
    static ScrollPane of(String markdown, Consumer<String> open) {
        // Its text fill comes from the owner's stylesheet, and every Text below copies that fill.
        var ink = new Label();                 // invisible; exists to be themed
        // Unmanaged, so it takes no room and no spacing in the column's layout.
        ink.setManaged(false);
        ink.setVisible(false);

        var column = new VBox(6);
        column.setPadding(new Insets(8, 10, 8, 10));
        column.getChildren().add(ink);         // keeps the theme reaching every Text
        // The whole column takes one direction from the notes; code blocks turn themselves back to
        // left to right below.
        column.setNodeOrientation(Notes.rightToLeft(markdown)
                ? NodeOrientation.RIGHT_TO_LEFT : NodeOrientation.LEFT_TO_RIGHT);
        for (var block : Notes.read(markdown)) column.getChildren().add(node(block, ink, open));

        var scroll = new ScrollPane(column);
        // Fitting the width makes each TextFlow wrap at the viewport edge, which is why the
        // horizontal bar is never needed.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setPrefViewportWidth(430);
        scroll.setPrefViewportHeight(200);
        scroll.setMaxHeight(300);
        return scroll;
    }

    private static Node node(Notes.Block block, Label ink, Consumer<String> open) {
        if (block.kind() == Notes.Kind.RULE) return new Separator();
        var flow = new TextFlow();
        String size = switch (block.kind()) {
            // Level 1 is 1.3em, level 2 is 1.15em, and every deeper level is 1.05em.
            case HEADING -> block.level() == 1 ? "1.3em" : block.level() == 2 ? "1.15em" : "1.05em";
            default -> "1em";
        };
        boolean heading = block.kind() == Notes.Kind.HEADING;

        // The marker is plain body text, never bold, italic or code, followed by two spaces.
        if (!block.marker().isEmpty())
            flow.getChildren().add(text(block.marker() + "  ", ink, size, false, false, false));

        for (var span : block.spans()) {
            boolean code = span.code() || block.kind() == Notes.Kind.CODE;
            boolean italic = span.italic() || block.kind() == Notes.Kind.QUOTE;
            if (span.link() != null) {
                // A link keeps its own colour; it only takes the size and weight.
                var link = new Hyperlink(span.text());
                // A Hyperlink has padding of its own, which would shift it off the line of the
                // surrounding text.
                link.setPadding(Insets.EMPTY);
                link.setStyle("-fx-font-size: " + size + ";"
                        + (span.bold() || heading ? " -fx-font-weight: bold;" : ""));
                link.setOnAction(e -> open.accept(span.link()));
                flow.getChildren().add(link);
            } else {
                // LRE/PDF keep an inline code span's own direction out of the rest.
                String shown = code ? "\u202a" + span.text() + "\u202c" : span.text();
                flow.getChildren().add(text(shown, ink, size, span.bold() || heading, italic, code));
            }
        }

        // A block of code is left to right whatever language it is written in.
        if (block.kind() == Notes.Kind.CODE) flow.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);

        double indent = switch (block.kind()) {
            // Each level adds 18: level 1 indents 22, level 2 indents 40.
            case BULLET, NUMBERED -> 4 + 18.0 * block.level();
            case QUOTE, CODE -> 12;
            default -> 0;
        };
        // Headings alone get 4 of space above them.
        flow.setPadding(new Insets(heading ? 4 : 0, 0, 0, indent));
        return flow;
    }

    private static Text text(String content, Label ink, String size,
                             boolean bold, boolean italic, boolean code) {
        var text = new Text(content);
        // Bound, so a theme change repaints the text, and the fill cannot be set directly on it.
        text.fillProperty().bind(ink.textFillProperty());
        text.setStyle("-fx-font-size: " + size + ";"
                + (bold ? " -fx-font-weight: bold;" : "")
                + (italic ? " -fx-font-style: italic;" : "")
                + (code ? " -fx-font-family: 'Consolas', 'Cascadia Mono', monospace;" : ""));
        return text;
    }
}
