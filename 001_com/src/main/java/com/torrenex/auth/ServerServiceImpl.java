/*
 * Serves the remote calls a client makes before and at login: whether any users exist, the window
 * title and default theme from the global config, license and demo flags, the one-time initial
 * setup, and the credential check. initialSetup runs only while the user store is empty; it writes
 * the SMTP and root-group config, stores an admin user and then passes the license keys to the
 * license manager. login looks the user up locally first and then through LDAP, checks the
 * password according to the user's type, records the login time and returns a session from one of
 * two injected session factories. Every read of the global config goes through the config manager.
 */
package com.torrenex.auth;

import com.welneria.framework.util.BeanUtil;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torrenex.core.service.TelemetryService;
import com.torrenex.server.Settings;
import com.torrenex.license.LicenseManager;
import com.torrenex.persistence.ConfigManager;
import com.torrenex.util.BeanChangeSet;
import com.torrenex.core.util.PasswordUtil;
import com.torrenex.data.config.DefaultTheme;
import com.torrenex.data.config.GlobalConfig;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.LdapConfig;
import com.torrenex.data.config.SmtpConfig;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.LicenseKey;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserManager;
import com.torrenex.data.user.UserType;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.remote.api.AgentService;
import com.torrenex.remote.api.LogServer;
import com.torrenex.remote.api.RemoteServer;
import com.torrenex.remote.api.SessionFactory;
import com.torrenex.demo.telemetry.UserSessionFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.CredentialException;
import javax.security.auth.login.FailedLoginException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Declared abstract, so it is used only through a concrete subclass. The injector sets the fields
 * below after construction, and because the class is a singleton every caller shares them.
 */
@Singleton
public abstract class ServerServiceImpl implements LogServer, RemoteServer {
	@Inject
	private SessionFactory sessionFactory;
	@Inject
	private UserSessionFactory demoSessionFactory;
	@Inject
	private LicenseManager licenseManager;
	@Inject
	private ConfigManager configManager;
	@Inject
	private TelemetryService telemetryRegistry;
	@Inject
	private UserManager userManager;
	/**
	 * Bound under the name "demo" and only reported back to clients. login picks its session
	 * factory from its own demoSession argument, not from this flag.
	 */
	@Inject
	@Named("demo")
	private boolean demoMode;
	
	@Override
	public boolean hasNoUsers() throws RemoteException {
		return userManager.getAllUsers().isEmpty();
	}
	@Override
	public String getWindowTitle2() throws RemoteException {
		// An empty title in the global config falls back to the windowTitle setting.
		String title = getGlobalConfig().getWindowTitle();
		// A null title takes the same fallback as an empty one.
		return title == null || title.isEmpty() ? Settings.getWindowTitle() : title;
	}
	@NotNull
	@Override
	public DefaultTheme getDefaultTheme2() throws RemoteException {
		return getGlobalConfig().getDefaultTheme();
	}
	@Override
	public boolean isDemoMode() throws RemoteException {
		return demoMode;
	}
	@Override
	public boolean isLicensed() throws RemoteException {
		return licenseManager.isLicensed();
	}
	@Override
	public void initialSetup(String rootLoginName, String rootFullName, String rootEmail, String rootPasswordHash,
			List<String> licenseKeys, SmtpConfig smtpConfig, GroupConfig groupConfig) throws RemoteException, CredentialException {
		// Makes setup one-shot: once any user exists, a repeated call fails before config, users
		// or keys are touched.
		if (!userManager.getAllUsers().isEmpty()) {
			throw new CredentialException("The initial setup has already been completed.");
		}
		// A null SMTP config leaves the existing setting as it is.
		if (null != smtpConfig) {
			getGlobalConfig().setSmtpConfig(smtpConfig);
		}
		
		// Takes the effective config of the root group, overwrites every property except "id" with
		// the caller's non-null values and saves it as a single change.
		final GroupConfig defaultGroupConfig = configManager.getEffectiveGroupConfig(VmIdentifier.ROOT_GROUP_IDENTIFIER);
		BeanUtil.copyProperties(groupConfig, defaultGroupConfig, Collections.singletonList("id"));
		final BeanChangeSet<GroupConfig> changeSet = new BeanChangeSet<>(
				Collections.singletonList(defaultGroupConfig), Collections.emptyList(), Collections.emptyList(), GroupConfig.class);
		configManager.replaceGroupConfigs(changeSet, AccessLevel.ADMIN, Collections.emptyList());
		
		// The root account is a LOCAL admin, so checkPassword later compares against the hash
		// passed in here with PasswordUtil and never consults LDAP for it.
		final User user = new User();
		List<String> list = new ArrayList<>();
		list.add("");
		user.setGroupNames(list);
		user.setLoginName(rootLoginName);
		user.setFullName(rootFullName);
		
		user.setPasswordHash(rootPasswordHash);
		user.setEmail(rootEmail);
		user.setAccessLevel(AccessLevel.ADMIN);
		user.setUserType(UserType.LOCAL);
		userManager.store(user);
		
		// Each key text is wrapped in a LicenseKey only to get its string form, and all keys go to
		// the license manager in one updateKeys call. With no keys, updateKeys still runs with an
		// empty list.
		List<String> keyStrings = new ArrayList<>();
		for (String licenseKeyString : licenseKeys) {
			final LicenseKey licenseKey = new LicenseKey();
			licenseKey.setKeyText(licenseKeyString);
			keyStrings.add(licenseKey.toStringForm());
		}
		this.licenseManager.updateKeys(Collections.emptyList(), keyStrings);
	}
	@Override
	public AgentService login(String loginName, String password, boolean demoSession) throws RemoteException, FailedLoginException {
		// An empty password is rejected before any lookup, so neither the local store nor LDAP is
		// asked. A null password throws NullPointerException at this check.
		if (password.isEmpty()) {
			throw new FailedLoginException("The password cannot be empty.");
		} else {
			final User user = findUser(loginName);
			// An unknown user and a wrong password give the same message, so the two cases cannot
			// be told apart from the response.
			if (user == null || !checkPassword(password, user)) {
				throw new FailedLoginException("The combination of user and password is incorrect.");
			} 
			// The last-login time is stored before the session is created. If storing throws a
			// CredentialException, its stack trace is printed and the login still succeeds.
			user.setLastLogin(new Date());
			try {
				userManager.store(user);
			} catch (CredentialException e) {
				e.printStackTrace();
			}
			// The caller's demoSession flag chooses the factory, and both factories receive this
			// server as the LogServer.
			return demoSession ? 
					demoSessionFactory.createSession(user, this):
					sessionFactory.createSession(user, this);
		}
	}
	@Nullable
	private User findUser(String loginName) {
		final User localUser = userManager.getByLoginName(loginName);
		if (localUser != null) {
			return localUser;
		}
		final LdapConfig ldapConfig = getLdapConfig();
		if (!ldapConfig.getUrl().isEmpty()){
			return LdapAuthenticator.lookupUser(loginName, ldapConfig);
		}
		return null;
	}
	/**
	 * Dispatches on the user type. LOCAL compares against the stored hash, and LDAP delegates to
	 * LdapAuthenticator with the current LDAP config. Any other type throws
	 * IllegalArgumentException carrying the type name, and a null type throws NullPointerException
	 * from the switch.
	 */
	private boolean checkPassword(String password, final User user) {
		final UserType userType = user.getUserType();
		switch (userType){
			case LOCAL: return PasswordUtil.matches(password, user.getPasswordHash());
			case LDAP: return LdapAuthenticator.authenticate(password, user, getLdapConfig());
			default: throw new IllegalArgumentException(userType.name());
		}
	}
	private LdapConfig getLdapConfig() {
		return getGlobalConfig().getLdapConfig();
	}
	private GlobalConfig getGlobalConfig() {
		// This class keeps no copy of the global config; every use asks the config manager again.
		return configManager.getGlobalConfig(false);
	}
	@Override
	public boolean isTrial() throws RemoteException {
		return licenseManager.isDevelopmentMode();
	}
	@Override
	public Map<String, TelemetryType> getTelemetryTypes() throws RemoteException {
		return telemetryRegistry.getTelemetryTypes();
	}
}
