/*
 * Tails one log file for a remote client. The constructor starts a FileTailer thread and blocks
 * until its started callback fires. Each line the tailer reports lands in a bounded buffer that
 * readDelta drains, and a rotation clears the buffer and raises the fresh flag. stop, or
 * unreferenced once no remote client holds it, ends the tailer thread, and openStream gives an
 * independent stream over the whole file.
 */
package com.torrenex.logs;

import com.welneria.framework.io.FileTailer;
import com.welneria.framework.io.FileTailerListener;
import com.google.common.collect.Lists;
import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.SimpleRemoteInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class LogTailer implements FileTailerListener, RemoteLogTail, Unreferenced {

	private static final int MAX_LINES = 15000;

	/**
	 * Released by started(), so the constructor returns only once the tailer is running.
	 */
	private CountDownLatch started = new CountDownLatch(1);
	/**
	 * Guarded by its own monitor, which handle, fileRotated and readDelta all lock; the initial
	 * capacity is 3000 lines.
	 */
	private final ArrayList<String> lines = Lists.newArrayListWithExpectedSize(MAX_LINES/5);
	private final FileTailer tailer;
	/**
	 * True until the first readDelta and again after each rotation; guarded with lines.
	 */
	private boolean fresh = true;
	
	public LogTailer(final String file) {
        File fileToMonitor = new File(file);
        try {
	        // If canonicalisation fails, the path as given is monitored.
	        fileToMonitor = fileToMonitor.getCanonicalFile();
        } catch (IOException e) {
	        e.printStackTrace();
        }
        tailer = new FileTailer(fileToMonitor, this, 2000, false);
	    new Thread(tailer, "log-tailer").start();
        try {
            // If interrupted, the trace is printed and construction completes without waiting
            // further.
            started.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
	}

    @Override
	public ContentDelta readDelta() throws RemoteException {
	    // Copy, clear and flag reset happen under one lock, so each buffered line is delivered
	    // exactly once and rotation cannot interleave.
	    synchronized (lines) {
		    final ArrayList<String> lines = new ArrayList<String>(this.lines);
		    final boolean fresh = this.fresh;
		    this.lines.clear();
		    this.fresh = false;
		    return new ContentDelta(lines, fresh);
	    }
    }

	@Override
	public void unreferenced() {
		stop();
	}
    
    @Override
	public void stop() {
	    tailer.stop();
    }

	@Override
	public RemoteInputStream openStream() throws RemoteException, FileNotFoundException {
		// Reads the file from its start, independent of the tailed buffer.
		return new SimpleRemoteInputStream(new BufferedInputStream(new FileInputStream(tailer.getFile()))).export();
	}

	@Override
	public File getFile() {
		return tailer.getFile();
	}

	@Override
	public long getFileSize() throws RemoteException {
		return tailer.getFile().length();
	}

	@Override
    public void handle(String inp) {
        synchronized (lines) {
            // when the buffer is full, drop the oldest third
            if (lines.size() >= MAX_LINES) {
                lines.subList(0, MAX_LINES/3).clear();
            }
            lines.add(inp);
        }
    }

    @Override
    public void init(FileTailer tailer) {
    }

    @Override
    public void fileRotated() {
        // Lines from before the rotation are discarded and the next readDelta reports
        // rotated=true.
        synchronized (lines) {
            lines.clear();
            fresh = true;
        }
    }

    @Override
    public void started() {
        started.countDown();
    }

    @Override
    public void handle(final Exception ex) {
        ex.printStackTrace();
    }
	
}
