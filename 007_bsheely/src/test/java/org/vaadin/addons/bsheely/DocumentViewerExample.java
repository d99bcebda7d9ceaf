package org.vaadin.addons.bsheely;

import java.util.List;

/**
 * Example: a DocumentViewer over a list of names that reports an out-of-range index instead of
 * displaying anything.
 */
public class DocumentViewerExample {

    public static void main(String[] args) {
        List<String> documents = List.of("report.pdf", "invoice.pdf");
        DocumentViewer viewer = documentIndex -> {
            if (documentIndex < 0 || documentIndex >= documents.size()) {
                System.out.println("no document at index " + documentIndex);
            } else {
                System.out.println("displaying " + documents.get(documentIndex));
            }
        };
        viewer.displayDocumentAtIndex(1);
        viewer.displayDocumentAtIndex(5);
    }
}
