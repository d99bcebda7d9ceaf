/*
 * Describes one log file for a client, with path, size, modification time and whether it is the
 * live file; equality and hash use the path only. toString caches its dated description in a
 * transient field, so it is rebuilt after deserialization.
 */
package com.torrenex.logs;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class LogFile implements Serializable {

	private static final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

	private       String path;
	private       long   size;
	private       Date   modified;
	private       boolean current;
	private transient String description;

	public LogFile(final String path, final long size, final Date modified, final boolean current) {
		this.path = path;
		this.size = size;
		this.modified = modified;
		this.current = current;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Same text as toString but without the modification date, and not cached.
	 */
	public String describe(){
		return buildDescription(false);
	}


	@Override
	public String toString() {
		if (description == null)
			description = buildDescription(true);
		return description;
	}

	@NotNull
	protected String buildDescription(boolean withDatestamp ) {
		final StringBuilder sb = new StringBuilder();
		if (!current)
			sb.append("[Archived] ");
		sb.append(new File(path).getName());
		sb.append(" (");
		// Integer division truncates, so 1500 bytes shows as "1 kB" and anything under 1024 as "0
		// kB"; e.g. "[Archived] server.log.1 (12 kB)".
		sb.append(size / 1024);
		sb.append(" kB");
		if (withDatestamp) {
			sb.append(", last modified on ");
			// DateFormat is not thread-safe, so each call formats with its own copy of the shared
			// instance.
			sb.append(((DateFormat) dateFormat.clone()).format(modified));
		}
		sb.append(")");
		return sb.toString();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final LogFile logFile = (LogFile) o;

		if (!path.equals(logFile.path)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
}
