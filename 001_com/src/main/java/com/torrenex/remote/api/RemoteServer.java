package com.torrenex.remote.api;

import com.torrenex.data.config.DefaultTheme;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.SmtpConfig;
import com.torrenex.data.vmdata.TelemetryType;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.CredentialException;
import javax.security.auth.login.FailedLoginException;

/**
 * The server as the web UI reaches it before login: installation and licence state, and the login
 * that hands out the per-user {@link AgentService}.
 */
public interface RemoteServer extends Remote {
	AgentService login(String loginName, String password, boolean demoSession) throws RemoteException, FailedLoginException;

	boolean hasNoUsers() throws RemoteException;

	String getWindowTitle2() throws RemoteException;

	DefaultTheme getDefaultTheme2() throws RemoteException;

	boolean isDemoMode() throws RemoteException;

	boolean isLicensed() throws RemoteException;

	boolean isTrial() throws RemoteException;

	void initialSetup(String rootLoginName, String rootFullName, String rootEmail, String rootPasswordHash,
			List<String> licenseKeys, SmtpConfig smtpConfig, GroupConfig groupConfig) throws RemoteException, CredentialException;

	Map<String, TelemetryType> getTelemetryTypes() throws RemoteException;

	boolean isLocal() throws RemoteException;
}
