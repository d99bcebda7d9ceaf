/*
 * Full-size layout carrying a remote task that runs at most once, and only after markReady.
 */
package com.torrenex.web.common.widgets;

import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.RemoteRunnable;

import java.rmi.RemoteException;

public class DeferredTask extends CompactLayout {
    private RemoteRunnable task;
    private boolean ready = false;

    public DeferredTask(RemoteRunnable task) {
        this.task = task;
        setSizeFull();
    }

    public void markReady() {
        ready = true;
    }

    public void runIfReady() {
        if (task != null && ready) {
            try {
                task.run();
            } catch (RemoteException e) {
                TorrenexApplication.showConnectionError(e);
            }
            // Cleared even after a RemoteException, which is reported as a connection error rather
            // than retried.
            task = null;
        }
    }
}
