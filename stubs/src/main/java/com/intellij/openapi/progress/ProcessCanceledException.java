// Stand-in for the IntelliJ platform (not served by any registry): thrown when a running task is canceled.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
}
