/*
 * Unchecked exception that carries either a plain message or a wrapped cause.
 */
package org.vaadin.addons.viewer.application.exception;

public class ViewerException extends RuntimeException {

    public ViewerException(String message) {
        super(message);
    }

    public ViewerException(Throwable cause) {
        super(cause);
    }

}
