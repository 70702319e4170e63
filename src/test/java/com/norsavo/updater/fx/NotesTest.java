/*
 * Tests the reader that turns Markdown release notes into blocks and inline spans, and the check
 * that decides the text direction. Each Block carries a kind, a level, a marker and its spans, and
 * each Span carries text, bold, italic, code and a link target.
 */
package com.norsavo.updater.fx;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.norsavo.updater.fx.Notes.Block;
import com.norsavo.updater.fx.Notes.Kind;
import com.norsavo.updater.fx.Notes.Span;

import static org.junit.jupiter.api.Assertions.*;

class NotesTest {

    /**
     * Argument order is text, bold, italic, code, link.
     */
    private static Span plain(String text) {
        return new Span(text, false, false, false, null);
    }

    @Test
    void blocksAreReadWithTheirKindLevelAndMarker() {
        // The trailing # of the heading is dropped, wrapped lines join with a space, a two-space
        // indent makes level 2 with a hollow bullet, numbers keep their own marker, neighbouring
        // quote lines merge, the code block keeps its blank line and indent as one code span, and
        // both *** and - - - are rules.
        List<Block> blocks = Notes.read("""
                # Release 1.3 #
                ### Fixes
                First line
                goes on.

                - top
                  - nested
                    more of nested
                - back
                1. one
                2) two
                > quoted
                > still quoted
                ```java
                int a = 1;

                  b();
                ```
                ***
                - - -
                """);

        assertEquals(List.of(
                new Block(Kind.HEADING, 1, "", List.of(plain("Release 1.3"))),
                new Block(Kind.HEADING, 3, "", List.of(plain("Fixes"))),
                new Block(Kind.PARAGRAPH, 0, "", List.of(plain("First line goes on."))),
                new Block(Kind.BULLET, 1, "\u2022", List.of(plain("top"))),
                new Block(Kind.BULLET, 2, "\u25e6", List.of(plain("nested more of nested"))),
                new Block(Kind.BULLET, 1, "\u2022", List.of(plain("back"))),
                new Block(Kind.NUMBERED, 1, "1.", List.of(plain("one"))),
                new Block(Kind.NUMBERED, 1, "2)", List.of(plain("two"))),
                new Block(Kind.QUOTE, 1, "", List.of(plain("quoted still quoted"))),
                new Block(Kind.CODE, 0, "", List.of(new Span("int a = 1;\n\n  b();", false, false, true, null))),
                new Block(Kind.RULE, 0, "", List.of()),
                new Block(Kind.RULE, 0, "", List.of())), blocks);
    }

    @Test
    void inlineStylesCodeAndLinksBecomeSpans() {
        // Underscores inside a word, a spaced asterisk and backslash-escaped stars stay plain
        // text, and a bare address becomes a link without its trailing full stop.
        List<Span> spans = Notes.read("**Bold** and *it* or _it_, `a*b*c`, [the page](https://example.org/p) "
                + "see https://example.org/x. keep snake_case_name, 2 * 3 and \\*stars\\*").getFirst().spans();

        assertEquals(List.of(
                new Span("Bold", true, false, false, null),
                plain(" and "),
                new Span("it", false, true, false, null),
                plain(" or "),
                new Span("it", false, true, false, null),
                plain(", "),
                new Span("a*b*c", false, false, true, null),
                plain(", "),
                new Span("the page", false, false, false, "https://example.org/p"),
                plain(" see "),
                new Span("https://example.org/x", false, false, false, "https://example.org/x"),
                plain(". keep snake_case_name, 2 * 3 and *stars*")), spans);
    }

    @Test
    void boldItalicNestsAndAnUnclosedMarkerStaysText() {
        // Three asterisks give bold and italic together, while a marker without its closing pair
        // stays as literal text.
        assertEquals(List.of(new Span("both", true, true, false, null), plain(" *open")),
                Notes.read("***both*** *open").getFirst().spans());
    }

    @Test
    void directionFollowsMostOfTheLetters() {
        // The address holds more Latin letters than the Arabic words around it, so expecting
        // right-to-left means addresses are not counted.
        assertTrue(Notes.rightToLeft("## ما الجديد\n- إصلاح عرض الصور في https://example.org/a/very/long/address"));
        assertFalse(Notes.rightToLeft("## What's new\n- Fixed images (صور)"));
    }
}
