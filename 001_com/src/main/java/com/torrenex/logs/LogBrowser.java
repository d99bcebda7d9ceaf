/*
 * Controls which log files a session may browse. listLogFiles registers every file it finds
 * against its LogType, and openLog refuses any path not registered this way, so listing must come
 * first. openLog also requires the session's access level to reach the type's level before it
 * exports a new LogTailer for the path through the server.
 */
package com.torrenex.logs;

import com.google.common.primitives.Longs;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.remote.api.LogServer;

import java.io.File;
import java.io.FilenameFilter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

public class LogBrowser {

	/**
	 * Path to LogType for every file listed so far; only collectLogFiles fills it, and openLog
	 * relies on it as the allow-list.
	 */
	private Map<String, LogType> tailers = new HashMap<String, LogType>();

	private LogServer  server;
	private AccessLevel accessLevel;

	public LogBrowser(final LogServer server, AccessLevel accessLevel) {
		this.server = server;
		this.accessLevel = accessLevel;
	}

    public RemoteLogTail openLog(final String path) throws RemoteException {
	    if (!tailers.containsKey(path))
		    throw new SecurityException("Not allowed to read " + path);
	    final AccessLevel type = tailers.get(path).getAccessLevel();
	    if (!accessLevel.isAtLeast(type))
		    throw new SecurityException("The access level \"" + type.toString() + "\" is required to view this log file.");
	    return server.exportRemote(new LogTailer(path));
    }

	public List<LogFile> listLogFiles(LogType type) throws RemoteException {
		List<LogFile> logFiles = new ArrayList<LogFile>();
		// A null key selects the root logger; only appenders attached directly to that logger are
		// examined.
		Logger logger = getLogger(type);

		for ( @SuppressWarnings("unchecked") Enumeration<Appender> iter = logger.getAllAppenders(); iter.hasMoreElements(); ) {
			Appender appender = iter.nextElement();
			if (!(appender instanceof FileAppender))
				continue;
			FileAppender fileAppender = (FileAppender) appender;
			collectLogFiles(fileAppender.getFile(), logFiles, type);
			// Stops at the first file appender whose file exists; later appenders are not listed.
			if (!logFiles.isEmpty())
				break;
		}
		return logFiles;
	}

	private Logger getLogger(final LogType type) {
		String key = type.getKey();
		if (key == null)
			return Logger.getRootLogger();
		return Logger.getLogger(key);
	}

	private void collectLogFiles(String file, List<LogFile> logFiles, LogType type) {
		File current = new File(file);
		if (!current.exists())
			return;
		// The live file comes first and is flagged current.
		logFiles.add(new LogFile(file, current.length(), new Date(current.lastModified()), true));
		// A bare file name has no parent, so the parent of its absolute form is used instead.
		File[] existing = (current.getParentFile() != null ? current.getParentFile() : current.getAbsoluteFile().getParentFile()).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				// Siblings whose name extends the live file's name, such as server.log.1, count as
				// its archives; the live file itself is excluded.
				return name.startsWith(current.getName()) && !name.equals(current.getName());
			}
		});
		if (existing != null)
			for (File f : sortByNewest(existing)) {
			logFiles.add(new LogFile(f.getPath(), f.length(), new Date(f.lastModified()), false));
		}
		// Registers every path in the list under this type, making them openable through openLog.
		for (LogFile l : logFiles)
			tailers.put(l.getPath(), type);
	}

	private List<File> sortByNewest(File[] files) {
		List<File> list = new ArrayList(Arrays.asList(files));
		Collections.sort(list, new Comparator<File>(){
			@Override
			public int compare(final File o1, final File o2) {
				// Reversed comparison puts the most recently modified file first.
				return Longs.compare(o2.lastModified(), o1.lastModified());
			}
		});
		return list;
	}
}
