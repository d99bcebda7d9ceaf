package org.vaadin.addons.antlerflow.grid.columns.storage;

/**
 * Exception raised when a JDBC column preference operation fails.
 */
public class ColumnPreferenceStorageException extends RuntimeException {

    /**
     * Creates a storage exception.
     *
     * @param message diagnostic message
     * @param cause underlying failure
     */
    public ColumnPreferenceStorageException(final String message, final Throwable cause) {
        // Unchecked. Load, save and clear in the server-side base catch and log it, but
        // initializeSchema lets it reach the caller.
        super(message, cause);
    }
}
