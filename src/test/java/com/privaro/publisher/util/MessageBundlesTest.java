/*
 * Scans the main sources for message keys and checks them against the English and Arabic bundles.
 * Java lines that are not constants give quoted strings starting with a known section prefix, FXML
 * files give %key references, and two keys built at run time are added by hand. Each bundle must
 * contain every key found, and each pattern with a brace must format three arguments leaving no
 * brace or quote behind.
 */
package com.privaro.publisher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Both bundles hold every key the sources and views read, and their patterns format cleanly. */
class MessageBundlesTest {

    /**
     * Matches a quoted dotted name whose first segment is one of these prefixes and which has at
     * least one more segment.
     */
    private static final Pattern JAVA_KEY = Pattern.compile("\"((?:app|categories|dashboard|language|login"
            + "|logs|overview|queue|settings|setup|titles|wordpress)(?:\\.\\w+)+)\"");
    /**
     * FXML refers to bundle entries with a percent sign inside a quoted attribute value.
     */
    private static final Pattern VIEW_KEY = Pattern.compile("\"%([\\w.]+)\"");

    private static Set<String> usedKeys() throws IOException {
        Set<String> keys = new TreeSet<>();
        // The path is relative to the working directory, so the test has to run from the project
        // root.
        try (Stream<Path> files = Files.walk(Path.of("src/main"))) {
            for (Path file : files.filter(f -> f.toString().matches(".*\\.(java|fxml)")).toList()) {
                String name = file.toString();
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    // Preference and setting names share these prefixes but are held in constants.
                    if (name.endsWith(".java") && !line.contains("static final String")) {
                        Matcher m = JAVA_KEY.matcher(line);
                        while (m.find()) {
                            // Quoted file names can start with the same prefixes, so names ending
                            // in json, xlsx or fxml are left out.
                            if (!m.group(1).matches(".*\\.(json|xlsx|fxml)")) keys.add(m.group(1));
                        }
                    } else if (name.endsWith(".fxml")) {
                        VIEW_KEY.matcher(line).results().forEach(r -> keys.add(r.group(1)));
                    }
                }
            }
        }
        // Built at run time from the overview's period choices.
        keys.addAll(List.of("overview.period.7", "overview.period.30"));
        return keys;
    }

    private static Properties load(String file) throws IOException {
        Properties bundle = new Properties();
        // Reading through a UTF-8 Reader keeps the Arabic text intact instead of relying on the
        // default properties encoding.
        try (Reader in = new InputStreamReader(MessageBundlesTest.class.getResourceAsStream(
                "/com/privaro/publisher/i18n/" + file), StandardCharsets.UTF_8)) {
            bundle.load(in);
        }
        return bundle;
    }

    @ParameterizedTest
    @ValueSource(strings = {"messages.properties", "messages_ar.properties"})
    void everyUsedKeyIsInTheBundle(String file) throws IOException {
        Properties bundle = load(file);
        Set<String> used = usedKeys();
        // Without this floor, a scan that found no files would make the next check pass with
        // nothing to compare.
        assertTrue(used.size() > 250, "the scan found " + used.size() + " keys");
        // Comparing with an empty list makes a failure print every missing key at once.
        assertEquals(List.of(), used.stream().filter(key -> !bundle.containsKey(key)).toList());
    }

    @ParameterizedTest
    @ValueSource(strings = {"messages.properties", "messages_ar.properties"})
    void patternsFormatTheirArguments(String file) throws IOException {
        Properties bundle = load(file);
        for (String key : bundle.stringPropertyNames()) {
            String value = bundle.getProperty(key);
            if (value.contains("{")) {
                // A lone single quote would swallow the placeholders after it.
                String text = MessageFormat.format(value, 7, 8, 9);
                // The output may hold no quote at all, so a pattern with placeholders cannot show
                // an apostrophe either.
                assertFalse(text.contains("{") || text.contains("'"), key + ": " + text);
            }
        }
        // login.failed is also used with String.format, so its pattern must take an argument that
        // way too.
        assertTrue(String.format(bundle.getProperty("login.failed"), "boom").contains("boom"));
    }
}
