package org.vaadin.addons.antlerflow.grid.columns.storage;

import com.vaadin.flow.function.SerializableSupplier;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe in-memory server-side storage for the application lifetime.
 * Preferences are isolated per value returned by the user identity supplier.
 */
public class InMemoryColumnPreferenceStorage extends ServerSideColumnPreferenceStorage {

    /**
     * Concurrent map, so many sessions can read and write at once; values are always private
     * copies.
     */
    private final ConcurrentHashMap<String, Map<String, Boolean>> preferences = new ConcurrentHashMap<>();

    /**
     * Creates storage with the supplied user identifier source.
     *
     * @param userIdSupplier resolves the current user key
     */
    public InMemoryColumnPreferenceStorage(final SerializableSupplier<String> userIdSupplier) {
        super(userIdSupplier);
    }

    @Override
    protected Optional<Map<String, Boolean>> read(final String userId, final String key) {
        // Returns a copy, so callers cannot change the stored map through the result.
        return Optional.ofNullable(this.preferences.get(entryKey(userId, key)))
                .map(LinkedHashMap::new);
    }

    @Override
    protected void write(final String userId, final String key,
                         final Map<String, Boolean> visibility) {
        // Stores a copy, so later changes to the caller's map do not alter the stored state.
        this.preferences.put(entryKey(userId, key), new LinkedHashMap<>(visibility));
    }

    @Override
    protected void delete(final String userId, final String key) {
        this.preferences.remove(entryKey(userId, key));
    }

    private static String entryKey(final String userId, final String key) {
        // A NUL separator keeps ("ab", "c") distinct from ("a", "bc"), provided the user id
        // contains no NUL.
        return userId + '\0' + key;
    }
}
