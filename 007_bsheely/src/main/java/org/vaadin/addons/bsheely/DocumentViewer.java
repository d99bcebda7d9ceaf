package org.vaadin.addons.bsheely;

/**
 * Implementations decide how an out-of-range index is handled.
 */
public interface DocumentViewer {
    /**
     * Displays the document at the given index.
     * @param documentIndex index of the document to display
     */
    abstract void displayDocumentAtIndex(int documentIndex);
}
