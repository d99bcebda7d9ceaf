package com.welneria.framework.io;

/**
 * Receives the lines that a {@link FileTailer} reads.
 */
public interface FileTailerListener {

    /**
     * Called once with the tailer, before it starts.
     */
    void init(FileTailer tailer);

    /**
     * Called once the tailer thread runs.
     */
    void started();

    void handle(String line);

    void handle(Exception ex);

    /**
     * The file became shorter than what was read: it was replaced and is read again from its start.
     */
    void fileRotated();
}
