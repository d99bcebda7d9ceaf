package org.vaadin.addons.antlerflow.grid.columns;

import com.vaadin.flow.component.grid.Grid;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Shared getter-based identity, label and storage serialization for grid column
 * customization. The storage form is a compact, delimiter-safe string carrying
 * the <b>full</b> column state (every column, visible or hidden) under stable
 * getter-based ids.
 */
public final class ColumnPreferences {

    /**
     * Every storage line starts with this flag or HIDDEN, and decode reads only the first
     * character to tell them apart.
     */
    static final char VISIBLE = '+';

    static final char HIDDEN = '-';

    private static final String LINE_SEPARATOR = "\n";

    private ColumnPreferences() {
    }

    /**
     * Derives a stable identity for a column from its property getter key,
     * falling back to a sanitized header text and finally a positional id.
     *
     * @param column the grid column
     * @param index  the column position, used only as a last-resort fallback
     * @param <T>    the grid bean type
     * @return a non-blank identity free of storage delimiters
     */
    public static <T> String columnId(final Grid.Column<T> column, final int index) {
        final var key = column.getKey();
        if (key != null && !key.isBlank()) {
            // Stripping and folding line breaks into spaces keeps an id on a single line, so it
            // cannot split a storage record.
            return sanitize(key);
        }
        final var header = column.getHeaderText();
        if (header != null && !header.isBlank()) {
            return sanitize(header);
        }
        // A positional id depends on the column's index, so it changes if columns are inserted or
        // removed before it.
        return "#" + index;
    }

    /**
     * Derives the human-facing label for a column.
     *
     * @param column the grid column
     * @param index  the column position, used only as a last-resort fallback
     * @param <T>    the grid bean type
     * @return a non-null label
     */
    public static <T> String label(final Grid.Column<T> column, final int index) {
        final var header = column.getHeaderText();
        if (header != null && !header.isBlank()) {
            return header.strip();
        }
        final var key = column.getKey();
        if (key != null && !key.isBlank()) {
            return key.strip();
        }
        return "Column " + (index + 1);
    }

    /**
     * Encodes a visibility map (column id to visible flag) into the storage
     * string. The encoding is lossless regardless of which columns are visible,
     * including the all-hidden case.
     *
     * @param visibility ordered map of column id to visibility
     * @return the storage string, never {@code null}
     */
    public static String encode(final Map<String, Boolean> visibility) {
        // Each entry becomes flag plus id, joined by newlines; for example {name=true, age=false}
        // encodes to "+name\n-age". An empty map encodes to "", which decode reads back as an
        // empty map.
        return visibility.entrySet().stream()
                .map(e -> (Boolean.TRUE.equals(e.getValue()) ? VISIBLE : HIDDEN) + e.getKey())
                .collect(Collectors.joining(LINE_SEPARATOR));
    }

    /**
     * Decodes a storage string into a visibility map. Malformed lines are
     * ignored so stale records never fail the load.
     *
     * @param raw the storage string, may be {@code null} or blank
     * @return an ordered map of column id to visibility, never {@code null}
     */
    public static Map<String, Boolean> decode(final String raw) {
        if (raw == null || raw.isBlank()) {
            return Collections.emptyMap();
        }
        final var visibility = new LinkedHashMap<String, Boolean>();
        for (final var line : raw.split(LINE_SEPARATOR)) {
            // A line needs a flag and at least one id character; empty lines between separators
            // are skipped.
            if (line.length() < 2) {
                continue;
            }
            final var flag = line.charAt(0);
            if (flag != VISIBLE && flag != HIDDEN) {
                continue;
            }
            // The id is everything after the flag, kept as written. If an id appears twice, the
            // later line wins.
            visibility.put(line.substring(1), flag == VISIBLE);
        }
        return visibility;
    }

    private static String sanitize(final String value) {
        return value.strip().replaceAll("[\\r\\n]+", " ");
    }
}
