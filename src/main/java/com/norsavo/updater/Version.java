package com.norsavo.updater;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A release's version, read from a tag such as {@code v1.2.3} or {@code 1.4.0-beta.2}.
 *
 * <p>Versions are ordered by their numbers, a missing number counting as zero (so {@code 1.2}
 * equals {@code 1.2.0}); a version with a suffix after {@code -} comes before the same numbers
 * without one, and two suffixes are ordered as text. It is printed as written, without the
 * leading {@code v}.</p>
 */
public final class Version implements Comparable<Version> {

    private static final Pattern FORM = Pattern.compile("[vV]?(\\d+(?:\\.\\d+)*)(?:-([0-9A-Za-z.-]+))?");

    private final String text;
    /** The numbers with trailing zeros dropped, so that equal versions hold equal arrays. */
    private final long[] numbers;
    /** The part after {@code -}, or null for a release. */
    private final String suffix;

    private Version(String text, long[] numbers, String suffix) {
        this.text = text;
        this.numbers = numbers;
        this.suffix = suffix;
    }

    /** Reads a tag; throws {@link IllegalArgumentException} for anything that is not a version. */
    public static Version parse(String tag) {
        Matcher m = FORM.matcher(tag == null ? "" : tag.strip());
        if (!m.matches()) throw new IllegalArgumentException("Not a version: " + tag);
        String[] parts = m.group(1).split("\\.");
        int length = parts.length;
        while (length > 1 && Long.parseLong(parts[length - 1]) == 0) length--;
        long[] numbers = new long[length];
        for (int i = 0; i < length; i++) numbers[i] = Long.parseLong(parts[i]);
        String text = m.group(2) == null ? m.group(1) : m.group(1) + "-" + m.group(2);
        return new Version(text, numbers, m.group(2));
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
            long a = i < numbers.length ? numbers[i] : 0;
            long b = i < other.numbers.length ? other.numbers[i] : 0;
            if (a != b) return Long.compare(a, b);
        }
        if (suffix == null || other.suffix == null)
            return suffix == null ? (other.suffix == null ? 0 : 1) : -1;
        return suffix.compareTo(other.suffix);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version v && compareTo(v) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(numbers) + (suffix == null ? 0 : suffix.hashCode());
    }

    @Override
    public String toString() {
        return text;
    }
}
