package com.norsavo.updater.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads release notes written in Markdown into blocks of styled text for {@link NotesView}.
 *
 * <p>Understood: {@code #} headings, paragraphs, {@code -}/{@code *}/{@code +} and numbered
 * lists nested by indentation, {@code >} quotes, fenced code, rules ({@code ---}, {@code ***}),
 * and within text {@code **bold**}, {@code *italic*}, {@code `code`}, {@code [text](address)},
 * {@code <address>} and bare {@code https://} addresses. Anything else is plain text.</p>
 */
final class Notes {

    enum Kind { HEADING, PARAGRAPH, BULLET, NUMBERED, QUOTE, CODE, RULE }

    /**
     * One block; {@code level} is a heading's level (1 to 6), a list item's depth (1 at the top)
     * or a quote's depth, and {@code marker} is a list item's bullet or number, else empty.
     */
    record Block(Kind kind, int level, String marker, List<Span> spans) {}

    /** A run of text in one style; {@code link} is its address, or null. */
    record Span(String text, boolean bold, boolean italic, boolean code, String link) {}

    private static final Pattern HEADING = Pattern.compile(" {0,3}(#{1,6})(?:\\s+(.*?))??(?:\\s+#+)?\\s*");
    private static final Pattern RULE = Pattern.compile(" {0,3}([-*_])(?:\\s*\\1){2,}\\s*");
    private static final Pattern ITEM = Pattern.compile("(\\s*)(?:([-*+])|(\\d{1,9}[.)]))\\s+(.*)");
    private static final Pattern QUOTE = Pattern.compile(" {0,3}((?:>\\s?)+)(.*)");
    private static final Pattern FENCE = Pattern.compile(" {0,3}(`{3,}|~{3,}).*");

    private static final Pattern CODE = Pattern.compile("(`+)(.+?)\\1(?!`)");
    private static final Pattern LINK = Pattern.compile("\\[([^\\]]+)]\\(\\s*(\\S+?)(?:\\s+\"[^\"]*\")?\\s*\\)");
    /** {@code <https://...>}, or a bare address without the punctuation that ends a sentence. */
    private static final Pattern ADDRESS = Pattern.compile("<(https?://[^\\s>]+)>|(https?://[^\\s<>]*[^\\s<>.,;:!?)'\"*_])");

    private Notes() {}

    static List<Block> read(String markdown) {
        List<Block> blocks = new ArrayList<>();
        List<Integer> indents = new ArrayList<>();   // the indentation of each open list level
        StringBuilder text = null;                   // the text of the block being read
        Kind kind = null;
        int level = 0;
        String marker = "";
        String[] lines = markdown.replace("\r\n", "\n").split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            Matcher m;
            if (line.isBlank()) {
                flush(blocks, kind, level, marker, text);
                kind = null;
                continue;
            }
            // A line that starts no block of its own continues a paragraph, list item or quote.
            boolean starts = FENCE.matcher(line).matches() || HEADING.matcher(line).matches()
                    || RULE.matcher(line).matches() || ITEM.matcher(line).matches() || QUOTE.matcher(line).matches();
            if (!starts && kind != null) {
                text.append(' ').append(line.strip());
                continue;
            }
            // The next line of a quote continues it.
            if (kind == Kind.QUOTE && (m = QUOTE.matcher(line)).matches() && depth(m) == level) {
                text.append(' ').append(m.group(2).strip());
                continue;
            }
            flush(blocks, kind, level, marker, text);
            kind = null;
            // "- - -" is a rule, not an item.
            boolean rule = RULE.matcher(line).matches();
            Matcher item = ITEM.matcher(line);
            boolean listed = !rule && item.matches();
            if (!listed) indents.clear();
            if (listed) {
                int indent = item.group(1).replace("\t", "    ").length();
                // Back out of the deeper levels; an item further in than the last opens a level.
                while (!indents.isEmpty() && indents.getLast() > indent) indents.removeLast();
                if (indents.isEmpty() || indents.getLast() < indent) indents.add(indent);
                kind = item.group(2) != null ? Kind.BULLET : Kind.NUMBERED;
                level = indents.size();
                marker = item.group(2) != null ? (level == 1 ? "\u2022" : "\u25e6") : item.group(3);
                text = new StringBuilder(item.group(4));
            } else if ((m = FENCE.matcher(line)).matches()) {
                String fence = m.group(1);
                var code = new StringBuilder();
                while (++i < lines.length && !lines[i].strip().startsWith(fence)) {
                    if (!code.isEmpty()) code.append('\n');
                    code.append(lines[i]);
                }
                blocks.add(new Block(Kind.CODE, 0, "", List.of(new Span(code.toString(), false, false, true, null))));
            } else if (rule) {
                blocks.add(new Block(Kind.RULE, 0, "", List.of()));
            } else if ((m = HEADING.matcher(line)).matches()) {
                blocks.add(new Block(Kind.HEADING, m.group(1).length(), "", spans(m.group(2) == null ? "" : m.group(2))));
            } else if ((m = QUOTE.matcher(line)).matches()) {
                kind = Kind.QUOTE;
                level = depth(m);
                marker = "";
                text = new StringBuilder(m.group(2));
            } else {
                kind = Kind.PARAGRAPH;
                level = 0;
                marker = "";
                text = new StringBuilder(line.strip());
            }
        }
        flush(blocks, kind, level, marker, text);
        return blocks;
    }

    /** Whether most of the letters in the notes' text (not code, not bare addresses) are written right to left. */
    static boolean rightToLeft(String markdown) {
        int rtl = 0, ltr = 0;
        for (Block block : read(markdown)) {
            if (block.kind() == Kind.CODE) continue;
            for (Span span : block.spans()) {
                if (span.code() || span.text().equals(span.link())) continue;
                for (int c : span.text().codePoints().toArray()) {
                    if (!Character.isLetter(c)) continue;
                    byte direction = Character.getDirectionality(c);
                    if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                            || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) rtl++;
                    else ltr++;
                }
            }
        }
        return rtl > ltr;
    }

    /** Splits a block's text into styled spans. */
    private static List<Span> spans(String text) {
        List<Span> spans = new ArrayList<>();
        var run = new StringBuilder();
        boolean bold = false, italic = false;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            Matcher m;
            if (c == '\\' && i + 1 < text.length() && isPunctuation(text.charAt(i + 1))) {
                run.append(text.charAt(i + 1));
                i += 2;
            } else if (c == '`' && (m = CODE.matcher(text).region(i, text.length())).lookingAt()) {
                add(spans, run, bold, italic);
                spans.add(new Span(m.group(2).strip(), bold, italic, true, null));
                i = m.end();
            } else if (c == '[' && (m = LINK.matcher(text).region(i, text.length())).lookingAt()) {
                add(spans, run, bold, italic);
                spans.add(new Span(m.group(1), bold, italic, false, m.group(2)));
                i = m.end();
            } else if ((c == '<' || c == 'h') && (i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)))
                    && (m = ADDRESS.matcher(text).region(i, text.length())).lookingAt()) {
                add(spans, run, bold, italic);
                String address = m.group(1) != null ? m.group(1) : m.group(2);
                spans.add(new Span(address, bold, italic, false, address));
                i = m.end();
            } else if ((c == '*' || c == '_') && text.startsWith("" + c + c, i)
                    && (bold ? closes(text, i, 2) : opens(text, i, 2))) {
                add(spans, run, bold, italic);
                bold = !bold;
                i += 2;
            } else if ((c == '*' || c == '_') && (italic ? closes(text, i, 1) : opens(text, i, 1))) {
                add(spans, run, bold, italic);
                italic = !italic;
                i++;
            } else {
                run.append(c);
                i++;
            }
        }
        add(spans, run, bold, italic);
        return spans;
    }

    /**
     * A marker opens when text follows it directly, a closing marker comes later, and, for
     * {@code _}, no letter stands before it (so snake_case stays as written).
     */
    private static boolean opens(String text, int i, int length) {
        String marker = text.substring(i, i + length);
        if (i + length >= text.length() || Character.isWhitespace(text.charAt(i + length))) return false;
        if (marker.startsWith("_") && i > 0 && Character.isLetterOrDigit(text.charAt(i - 1))) return false;
        for (int at = text.indexOf(marker, i + length + 1); at >= 0; at = text.indexOf(marker, at + 1))
            if (closes(text, at, length)) return true;
        return false;
    }

    /** A marker closes when text stands directly before it and, for {@code _}, no letter after it. */
    private static boolean closes(String text, int i, int length) {
        if (i == 0 || Character.isWhitespace(text.charAt(i - 1))) return false;
        int after = i + length;
        return text.charAt(i) != '_' || after >= text.length() || !Character.isLetterOrDigit(text.charAt(after));
    }

    private static boolean isPunctuation(char c) {
        return "\\`*_{}[]()#+-.!<>|~\"'".indexOf(c) >= 0;
    }

    private static void add(List<Span> spans, StringBuilder run, boolean bold, boolean italic) {
        if (run.isEmpty()) return;
        spans.add(new Span(run.toString(), bold, italic, false, null));
        run.setLength(0);
    }

    /** How many {@code >} a quote line starts with. */
    private static int depth(Matcher quote) {
        return quote.group(1).replaceAll("\\s", "").length();
    }

    private static void flush(List<Block> blocks, Kind kind, int level, String marker, StringBuilder text) {
        if (kind != null) blocks.add(new Block(kind, level, marker, spans(text.toString())));
    }
}
