// Stand-in for the IntelliJ platform (not served by any registry): the modal state in which queued code may run.
package com.intellij.openapi.application;

public class ModalityState {
    public static final ModalityState NON_MODAL = new ModalityState();
}
