/*
 * Lets a client poll a tailed log with readDelta, download the whole file through openStream,
 * query its file and size, and end tailing with stop.
 */
package com.torrenex.logs;

import com.healthmarketscience.rmiio.RemoteInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteLogTail extends Remote {

	ContentDelta readDelta() throws RemoteException;
	
	void stop() throws RemoteException;

	RemoteInputStream openStream() throws RemoteException, FileNotFoundException;

	File getFile() throws RemoteException;
	
	long getFileSize() throws RemoteException;
}
