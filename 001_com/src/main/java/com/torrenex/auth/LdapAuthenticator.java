package com.torrenex.auth;

import com.torrenex.data.config.LdapConfig;
import com.torrenex.data.config.LdapUserMapping;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserType;
import com.torrenex.server.DatabaseAccess;

import java.io.IOException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Defers to JNDI. 
 */
public class LdapAuthenticator {
	private static final boolean DEBUG = Boolean.getBoolean("torrenex.debugLdap");
	private static final String COMMON_NAME_ATTRIBUTE = "cn";
	private static final String MAIL_ATTRIBUTE = "mail";
	private static final Logger LOG = DatabaseAccess.LOG;
	
	private LdapAuthenticator() { }
	
	public static boolean authenticate(String password, User user, LdapConfig ldapConfig) {
		if (password == null || password.isEmpty()) {
			// an empty password would lead to an unauthenticated bind that always succeeds
			return false;
		}
		String dn = user.getLdapDn();
		InitialLdapContext context = null;
		try {
			boolean startTls = ldapConfig.isUseStartTls();
			context = startTls ? openAnonymousContext(ldapConfig) : openContext(ldapConfig, dn, password);
			StartTlsResponse startTlsResponse = startTls ? startTls(context) : null;
			if (startTls) {
				context.addToEnvironment(Context.SECURITY_PRINCIPAL, dn);
				context.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
			}
			Attributes attributes = context.getAttributes(dn, new String[] { COMMON_NAME_ATTRIBUTE, MAIL_ATTRIBUTE });
			String fullName = getAttributeValue(attributes, COMMON_NAME_ATTRIBUTE);
			if (fullName != null) {
				user.setFullName(fullName);
			}
			String email = getAttributeValue(attributes, MAIL_ATTRIBUTE);
			if (email != null) {
				user.setEmail(email);
			}
			if (startTlsResponse != null) {
				startTlsResponse.close();
			}
			return true;
		} catch (Exception e) {
			logFailure(e);
			return false;
		} finally {
			closeContext(context);
		}
	}

	@Nullable
	public static User lookupUser(String userName, LdapConfig config) {
		InitialLdapContext context = null;
		try {
			if (config.isAuthenticate()) {
				context = openContext(config, config.getUserName(), config.getPassword());
			} else {
				context = openAnonymousContext(config);
			}
			for (LdapUserMapping mapping : config.getUserMappings()) {
				SearchControls searchControls = new SearchControls();
				searchControls.setReturningAttributes(new String[] { "dn", });
				searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				String search = mapping.getUserFilter().replace("@USER@", escapeFilterValue(userName));
				NamingEnumeration<SearchResult> results = context.search(mapping.getSearchBase(), search, searchControls);
				if (!results.hasMore()) {
					continue;
				}
				SearchResult first = results.next();
				if (!results.hasMore()) {
					String filter = first.getNameInNamespace();
					User result = new User();
					result.setLoginName(userName);
					result.setUserType(UserType.LDAP);
					result.setLdapDn(filter);
					result.setAccessLevel(mapping.getAccessLevel());
					if (DEBUG) {
						LOG.info(mapping + " matched " + userName);
					}
					return result;
				} else {
					if (DEBUG) {
						LOG.info(mapping + " has more than one match");
					}
				}
			}
			return null;
		} catch (NamingException e) {
			logFailure(e);
			return null;
		} finally {
			closeContext(context);
		}
	}

	/**
	 * Escapes the characters that have a special meaning in LDAP search filters (RFC 4515).
	 */
	private static String escapeFilterValue(String value) {
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
				case '\\':
					escaped.append("\\5c");
					break;
				case '*':
					escaped.append("\\2a");
					break;
				case '(':
					escaped.append("\\28");
					break;
				case ')':
					escaped.append("\\29");
					break;
				case '\u0000':
					escaped.append("\\00");
					break;
				default:
					escaped.append(ch);
			}
		}
		return escaped.toString();
	}
	
	private static void logFailure(Exception e) {
		if (DEBUG) {
			LOG.error("LDAP authentication failure", e);
		} else {
			LOG.error("LDAP authentication failure: " + e.getMessage());
		}
	}

	private static void closeContext(@Nullable InitialLdapContext context) {
		if (context != null) {
			try {
				context.close();
			} catch (NamingException e) {
				// ignore, the context is no longer used
			}
		}
	}

	@NotNull
	private static InitialLdapContext openAnonymousContext(LdapConfig ldapConfig) throws NamingException {
		return openContext(ldapConfig, null, null);
	}

	@NotNull
	private static InitialLdapContext openContext(LdapConfig ldapConfig, String principalDn, String credentials) throws NamingException {
		Properties jndiProps = new Properties();
		jndiProps.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		jndiProps.put(Context.PROVIDER_URL, ldapConfig.getUrl());
		jndiProps.put(Context.SECURITY_AUTHENTICATION, "simple");
		if (principalDn != null) {
			jndiProps.put(Context.SECURITY_PRINCIPAL, principalDn);
			jndiProps.put(Context.SECURITY_CREDENTIALS, credentials);
		}
		return new InitialLdapContext(jndiProps, null);
	}

	@NotNull
	private static StartTlsResponse startTls(InitialLdapContext context) throws NamingException, IOException {
		StartTlsResponse startTlsResponse = (StartTlsResponse)context.extendedOperation(new StartTlsRequest());
		startTlsResponse.negotiate(null);
		return startTlsResponse;
	}
	
	@Nullable
	private static String getAttributeValue(Attributes attributes, String attributeName) throws NamingException {
		Attribute attribute = attributes.get(attributeName);
		if (attribute != null) {
			Object value = attribute.get();
			if (value != null) {
				return value.toString();
			}
		}
		return null;
	}

}
