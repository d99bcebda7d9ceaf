package org.vaadin.addons.antlerflow.grid.columns.storage;

import com.vaadin.flow.function.SerializableConsumer;

import java.io.Serializable;
import java.util.Map;

/**
 * Strategy that loads and persists a user's column visibility choices.
 * <p>
 * {@link #localStorage()} and {@link #sessionStorage()} persist to the browser;
 * {@link InMemoryColumnPreferenceStorage} and {@link JdbcColumnPreferenceStorage}
 * are server-side strategies that persist per user.
 */
public interface ColumnPreferenceStorage extends Serializable {

    /**
     * Loads the stored visibility map and hands it to the callback. Browser
     * storage resolves asynchronously; server-side storage invokes it inline.
     *
     * @param context the preference context
     * @param onLoaded invoked with column id to visibility, never {@code null}
     */
    void load(ColumnPreferenceContext context, SerializableConsumer<Map<String, Boolean>> onLoaded);

    /**
     * Persists the visibility map (column id to visibility).
     *
     * @param context the preference context
     * @param visibility ordered column id to visibility
     */
    void save(ColumnPreferenceContext context, Map<String, Boolean> visibility);

    /**
     * Removes any stored preference for the key, so a later load yields no stored
     * state.
     *
     * @param context the preference context
     */
    void clear(ColumnPreferenceContext context);

    /**
     * Shared, stateless browser {@code localStorage} strategy.
     *
     * @return shared {@code localStorage} strategy
     */
    static ColumnPreferenceStorage localStorage() {
        // Returns the same instance on every call. Entries are separated by the context key, and
        // each browser keeps its own copy.
        return BrowserColumnPreferenceStorage.LOCAL;
    }

    /**
     * Shared, stateless browser {@code sessionStorage} strategy.
     *
     * @return shared {@code sessionStorage} strategy
     */
    static ColumnPreferenceStorage sessionStorage() {
        // Same as localStorage(), but entries last only as long as the browser's session storage.
        return BrowserColumnPreferenceStorage.SESSION;
    }
}
