package org.vaadin.addons.antlerflow.grid.columns.storage;

import com.vaadin.flow.function.SerializableConsumer;

import java.util.Map;

import org.vaadin.addons.antlerflow.grid.columns.ColumnPreferences;

/**
 * Built-in storage that persists the full column state in browser key-value
 * storage. Keys are stable getter ids (not display labels) and the value is a
 * versioned JSON map of every column, so hydration reproduces the saved state.
 * It applies only to this browser/device.
 */
public final class BrowserColumnPreferenceStorage implements ColumnPreferenceStorage {

    /**
     * One shared instance per storage area; the area name is the only state it holds.
     */
    static final BrowserColumnPreferenceStorage LOCAL = new BrowserColumnPreferenceStorage("localStorage");

    static final BrowserColumnPreferenceStorage SESSION = new BrowserColumnPreferenceStorage("sessionStorage");

    /**
     * Turns the stored JSON back into the newline form decode expects. Values other than true
     * become hidden. Missing, unparsable or column-less records, and storage errors, all return
     * '', which decodes to an empty map.
     */
    private static final String READ_JS =
            // language=JavaScript
            """
            try {
              const stored = JSON.parse(window[$0].getItem($1) || 'null');
              if (!stored || typeof stored.columns !== 'object' || stored.columns === null) {
                return '';
              }
              return Object.entries(stored.columns)
                  .map(([id, visible]) => (visible === true ? '+' : '-') + id)
                  .join('\\n');
            } catch (e) {
              return '';
            }
            """;

    /**
     * An empty $2 removes the item. Otherwise each line longer than one character becomes an
     * id-to-boolean entry, mirroring decode, and is saved as {version: 1, columns}.
     */
    private static final String WRITE_JS =
            // language=JavaScript
            """
            try {
              if (!$2) {
                window[$0].removeItem($1);
                return;
              }
              const columns = {};
              $2.split('\\n').forEach(line => {
                if (line.length > 1) {
                  columns[line.substring(1)] = line.charAt(0) === '+';
                }
              });
              window[$0].setItem($1, JSON.stringify({version: 1, columns}));
            } catch (e) {
              // Storage unavailable: the choice still applies to the current view.
            }
            """;

    private final String area;

    private BrowserColumnPreferenceStorage(final String area) {
        this.area = area;
    }

    /**
     * Returns the browser storage area backing this instance.
     *
     * @return {@code localStorage} or {@code sessionStorage}
     */
    public String getArea() {
        return this.area;
    }

    @Override
    public void load(final ColumnPreferenceContext context,
                     final SerializableConsumer<Map<String, Boolean>> onLoaded) {
        // The callback runs asynchronously, once the browser returns the script result.
        context.component().getElement()
                .executeJs(READ_JS, this.area, context.key())
                .then(String.class,
                        (SerializableConsumer<String>) raw -> onLoaded.accept(ColumnPreferences.decode(raw)));
    }

    @Override
    public void save(final ColumnPreferenceContext context, final Map<String, Boolean> visibility) {
        this.write(context, ColumnPreferences.encode(visibility));
    }

    @Override
    public void clear(final ColumnPreferenceContext context) {
        this.write(context, "");
    }

    private void write(final ColumnPreferenceContext context, final String encoded) {
        // Storage failures (unavailable or quota-exceeded storage) are swallowed
        // by the browser script; an empty value removes the stored item.
        context.component().getElement().executeJs(WRITE_JS, this.area, context.key(), encoded);
    }

    /**
     * Deserialized copies resolve to the shared constants. Any area other than sessionStorage maps
     * to LOCAL.
     */
    private Object readResolve() {
        return SESSION.area.equals(this.area) ? SESSION : LOCAL;
    }
}
