/*
 * A parameterless action whose body may throw java.rmi.RemoteException.
 */
package com.torrenex.web.common;

import java.rmi.RemoteException;

public interface RemoteRunnable {
    void run() throws RemoteException;
}
