package org.vaadin.addons.antlerflow.grid.columns.storage;

import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.server.VaadinRequest;

import java.security.Principal;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for server-side storage implementations.
 * <p>
 * The authenticated identity supplied by {@code userIdSupplier} is the security
 * boundary. Callers must ensure it cannot be forged by a browser client.
 * The current user is resolved when the operation executes, not when the storage
 * is constructed, so one shared instance can serve many users.
 */
public abstract class ServerSideColumnPreferenceStorage implements ColumnPreferenceStorage {

    private static final Logger log = LoggerFactory.getLogger(ServerSideColumnPreferenceStorage.class);

    private final SerializableSupplier<String> userIdSupplier;

    /**
     * Creates base storage.
     *
     * @param userIdSupplier resolves the current authenticated user key
     */
    protected ServerSideColumnPreferenceStorage(final SerializableSupplier<String> userIdSupplier) {
        // Kept as a supplier and called on every operation; the user is never captured at
        // construction.
        this.userIdSupplier = Objects.requireNonNull(userIdSupplier, "userIdSupplier");
    }

    /**
     * Returns a user identity source that resolves the current request's
     * authenticated principal name, or {@code null} when there is none.
     *
     * @return request-bound principal-name supplier
     */
    public static SerializableSupplier<String> requestPrincipalName() {
        // The cast makes the lambda serializable. Outside a request, or without a principal, this
        // yields null, and every operation is then skipped.
        return (SerializableSupplier<String>) () -> Optional.ofNullable(VaadinRequest.getCurrent())
                .map(VaadinRequest::getUserPrincipal)
                .map(Principal::getName)
                .orElse(null);
    }

    @Override
    public final void load(final ColumnPreferenceContext context,
                           final SerializableConsumer<Map<String, Boolean>> onLoaded) {
        // onLoaded is always called exactly once and inline. It gets an empty map when there is no
        // user, no stored row, or a read failure.
        Map<String, Boolean> visibility = Map.of();
        final var userId = this.currentUserId();
        // Without a user nothing is read, so an anonymous visitor always starts from the grid's
        // own state.
        if (userId.isPresent()) {
            try {
                visibility = this.read(userId.get(), context.key()).orElse(Map.of());
            } catch (final RuntimeException ex) {
                // Storage failures are logged and yield an empty preference.
                log.warn("column_preference_load_failed key={} storage={}", context.key(), this.getClass().getSimpleName(), ex);
            }
        }
        onLoaded.accept(visibility);
    }

    @Override
    public final void save(final ColumnPreferenceContext context, final Map<String, Boolean> visibility) {
        // Without a user, save does nothing. Failures are logged rather than thrown, so the user's
        // change still applies to the current view.
        this.currentUserId().ifPresent(userId -> this.runLogged("column_preference_save_failed", context,
                () -> this.write(userId, context.key(), visibility)));
    }

    @Override
    public final void clear(final ColumnPreferenceContext context) {
        // Clearing follows the same rules as save: no user means no call, and failures are only
        // logged.
        this.currentUserId().ifPresent(userId -> this.runLogged("column_preference_clear_failed", context,
                () -> this.delete(userId, context.key())));
    }

    /**
     * Reads one user's value for a grid key.
     *
     * @param userId authenticated user key
     * @param key grid value key
     * @return stored visibility, absent when none exists
     */
    protected abstract Optional<Map<String, Boolean>> read(String userId, String key);

    /**
     * Writes one user's value for a grid key.
     *
     * @param userId authenticated user key
     * @param key grid value key
     * @param visibility ordered column id to visibility
     */
    protected abstract void write(String userId, String key, Map<String, Boolean> visibility);

    /**
     * Deletes one user's value for a grid key.
     *
     * @param userId authenticated user key
     * @param key grid value key
     */
    protected abstract void delete(String userId, String key);

    private Optional<String> currentUserId() {
        // A blank id is treated like null, so storage is never keyed on a whitespace-only user.
        return Optional.ofNullable(this.userIdSupplier.get()).filter(id -> !id.isBlank());
    }

    /**
     * Only RuntimeException is caught; Errors still propagate.
     */
    private void runLogged(final String event, final ColumnPreferenceContext context, final Runnable action) {
        try {
            action.run();
        } catch (final RuntimeException ex) {
            log.warn("{} key={} storage={}", event, context.key(), this.getClass().getSimpleName(), ex);
        }
    }
}
