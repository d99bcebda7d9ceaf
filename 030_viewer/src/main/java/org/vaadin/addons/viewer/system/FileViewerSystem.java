package org.vaadin.addons.viewer.system;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.vaadin.addons.viewer.FileViewerConfig;
import org.vaadin.addons.viewer.event.EventAction;

/**
 * Watches one file for a viewer: while polling is on, the file is read every N seconds, and while
 * changes are followed, new content is handed to the action.
 */
public class FileViewerSystem {

    private final FileViewerConfig config;

    private final Path file;

    private final EventAction<String> onChange;

    private volatile boolean followChanges = true;

    private String lastContent;

    private Thread pollingThread;

    /**
     * Starts polling at the configured interval when the configuration enables it.
     */
    public FileViewerSystem(FileViewerConfig config, Path file, EventAction<String> onChange) {
        this.config = config;
        this.file = file;
        this.onChange = onChange;
        enablePolling(config.pollingEnabled(), config.pollingInterval());
    }

    public FileViewerConfig getConfig() {
        return config;
    }

    public void setFollowChanges(boolean followChanges) {
        this.followChanges = followChanges;
    }

    /**
     * Stops any running poll, then starts a new one when enabled. A null interval (a cleared
     * field) falls back to the configured one.
     */
    public synchronized void enablePolling(boolean enabled, Integer seconds) {
        interruptFilePolling();
        if (enabled) {
            long millis = 1000L * (seconds != null ? seconds : config.pollingInterval());
            pollingThread = new Thread(() -> poll(millis), "file-viewer-polling");
            pollingThread.setDaemon(true);
            pollingThread.start();
        }
    }

    public synchronized void interruptFilePolling() {
        if (pollingThread != null) {
            pollingThread.interrupt();
            pollingThread = null;
        }
    }

    private void poll(long millis) {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(millis);
                readFile();
            }
        } catch (InterruptedException e) {
            // Interrupted: this poll ends.
        }
    }

    private synchronized void readFile() {
        if (!followChanges || Thread.currentThread().isInterrupted()) {
            return;
        }
        try {
            String content = Files.readString(file);
            if (!content.equals(lastContent)) {
                lastContent = content;
                onChange.fireEvent(content);
            }
        } catch (IOException e) {
            // An unreadable file (e.g. during rotation) is tried again on the next poll.
        }
    }
}
