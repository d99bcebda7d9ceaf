/*
 * Each log type carries a display title returned by toString, the log4j logger name it reads from,
 * null meaning the root logger, and the minimum access level openLog enforces.
 */
package com.torrenex.logs;

import com.torrenex.data.user.AccessLevel;

public enum LogType {

	EVENT("Event Log", "event", AccessLevel.VIEWER),
	CONNECTION("Connection Log", "connection", AccessLevel.PROFILER),
	SERVER("Server Log", null, AccessLevel.ADMIN);

    private String title;
	private String key;
	private AccessLevel accessLevel;

	private LogType(final String title, final String key, final AccessLevel accessLevel) {
		this.title = title;
		this.key = key;
		this.accessLevel = accessLevel;
	}

	public String getKey() {
		return key;
	}

    @Override
    public String toString() {
        return title;
    }

	public AccessLevel getAccessLevel() {
		return accessLevel;
	}
}
