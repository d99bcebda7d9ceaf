// Stand-in for the IntelliJ platform (not served by any registry): runs code in a modality state.
package com.intellij.openapi.application;

public interface ModalityInvokator {
}
