/*
 * Answers JDBC type checks and lookups through one instance chosen when the class loads, so
 * callers work whether or not java.sql is available. When java.version starts with "1.",
 * detectSupport uses direct instanceof checks. Otherwise it uses a JdbcSupportImpl defined in the
 * platform class loader if java.sql.Connection loads there, and NoJdbcSupport if it does not. If
 * anything throws, the base class is used, whose methods return false, null or an empty string.
 */
package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.support.ClassDefiner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

public class JdbcSupport {
	private static JdbcSupport INSTANCE = detectSupport();

	/**
	 * A java.version that does not start with "1." probes the platform loader first. If
	 * loadFromJar returns null, control falls through to the plain base instance, as it does after
	 * any exception.
	 */
	private static JdbcSupport detectSupport() {
		String version = System.getProperty("java.version");
		try {
			if (version.startsWith("1.")) {
				return new JdbcSupportImpl();
			} else {
				try {
					ClassDefiner.getPlatformClassLoader().loadClass("java.sql.Connection");
				} catch (Throwable t) {
					return new NoJdbcSupport();
				}
				Class c = ClassDefiner.loadFromJar(JdbcSupportImpl.class.getName(), ClassDefiner.getPlatformClassLoader());
				if (c != null) {
					return (JdbcSupport) c.newInstance();
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return new JdbcSupport();
	}

	public static boolean isJdbcConnection(Object handle) {
		return INSTANCE.checkConnection(handle);
	}

	public static boolean isJdbcStatement(Object handle) {
		return INSTANCE.checkStatement(handle);
	}

	public static boolean isPreparedStatement(Object handle) {
		return INSTANCE.checkPrepared(handle);
	}

	/**
	 * Under JdbcSupportImpl the handle must be a Statement; otherwise the cast throws and the
	 * exception reaches the caller.
	 */
	public static Object getStatementConnection(Object handle) throws Exception {
		return INSTANCE.findConnection(handle);
	}

	/**
	 * Under JdbcSupportImpl the handle must be a Connection, and the URL comes from its
	 * DatabaseMetaData.
	 */
	public static String getJdbcUrl(Object handle) throws Exception {
		return INSTANCE.findUrl(handle);
	}

	protected boolean checkConnection(Object handle) {
		return false;
	}

	protected boolean checkStatement(Object handle) {
		return false;
	}

	protected boolean checkPrepared(Object handle) {
		return false;
	}

	protected Object findConnection(Object handle) throws Exception {
		return null;
	}

	protected String findUrl(Object handle) throws Exception {
		return "";
	}

	public static class NoJdbcSupport extends JdbcSupport {
		@Override
		protected boolean checkConnection(Object handle) {
			return false;
		}

		@Override
		protected boolean checkStatement(Object handle) {
			return false;
		}

		@Override
		protected boolean checkPrepared(Object handle) {
			return false;
		}

		@Override
		protected Object findConnection(Object handle) throws Exception {
			return null;
		}

		@Override
		protected String findUrl(Object handle) throws Exception {
			return "";
		}
	}

	public static class JdbcSupportImpl extends JdbcSupport {

		@Override
		protected boolean checkConnection(Object handle) {
			return handle instanceof Connection;
		}

		@Override
		protected boolean checkStatement(Object handle) {
			return handle instanceof Statement;
		}

		@Override
		protected boolean checkPrepared(Object handle) {
			return handle instanceof PreparedStatement;
		}

		@Override
		protected Object findConnection(Object handle) throws Exception {
			return ((Statement) handle).getConnection();
		}

		@Override
		protected String findUrl(Object handle) throws Exception {
			return ((Connection) handle).getMetaData().getURL();
		}
	}

}
