/*
 * Produces display names for remote URLs. If a user script is set, its expansion of the URL is
 * returned as is. If the script is absent or throws, a built-in fallback drops the query and any
 * user info, or rebuilds the name from scheme, host, port and path.
 */
package com.torrenex.agent.base.apachehttp;

import com.torrenex.agent.base.ScriptContextStore;
import com.torrenex.agent.base.callback.StringExpander;
import com.torrenex.agent.base.flags.MetricHandle;

import java.net.URI;
import java.net.URL;

public class UrlSanitizer {

	static String sanitizeWithScript(String path, StringExpander expander) {
		if (expander != null) {
			try {
				return expander.expand(ScriptContextStore.getInstance(), path);
			} catch (Throwable e) {
				if (MetricHandle.isDebugUserScripts())
					e.printStackTrace();
			}
		}
		return sanitize(path);
	}

	public static String sanitize(String str) {
		int atPos = str.indexOf('@');
		int queryPos = str.indexOf('?');
		if (queryPos == -1) {
			queryPos = str.length();
		} else {
			// An '@' inside the query string is not user info, so it is ignored.
			if (atPos > queryPos) { // @ is after ?
				atPos = -1;
			}
		}
		try {
			if (atPos > -1) {
				// do we have an authority?
				int authorityPos = str.indexOf("://");
				// Without "://", the search for the end of the authority starts at index 0.
				int authorityEnd = str.indexOf('/', (authorityPos == -1 ? 0 : authorityPos + 3));
				if (authorityEnd != -1 && authorityEnd <= atPos)
					return str.substring(0, queryPos); // @ lies in the path, not in the authority

				// Without a scheme, everything up to and including '@' is removed, so
				// "user@host/p" becomes "host/p".
				if (authorityPos == -1) {
					// just strip authorization info
					return str.substring(atPos + 1, queryPos);
				}

				StringBuilder sb = new StringBuilder();
				sb.append(str, 0, authorityPos);
				sb.append("://");
				sb.append(str, atPos + 1, queryPos);
				return sb.toString();
			}
		} catch (Throwable t) {
		}
		// Reached when there is no usable '@' or when the code above throws; it just drops the
		// query.
		return str.substring(0, queryPos);
	}

	static String sanitizeUriWithScript(URI url, StringExpander expander) {
		if (expander != null) {
			try {
				return expander.expand(ScriptContextStore.getInstance(), url.toString());
			} catch (Throwable e) {
				if (MetricHandle.isDebugUserScripts())
					e.printStackTrace();
			}
		}
		return sanitizeUri(url);
	}

	static String sanitizeUrlWithScript(String protocol, URL url, StringExpander expander) {
		if (expander != null) {
			try {
				return expander.expand(ScriptContextStore.getInstance(), url.toString());
			} catch (Throwable e) {
				if (MetricHandle.isDebugUserScripts())
					e.printStackTrace();
			}
		}
		return sanitizeUrl(url);
	}

	public static String sanitizeUri(URI url) {
		StringBuilder remoteUrl = new StringBuilder();
		String scheme = url.getScheme();
		if (scheme != null)
			remoteUrl.append(scheme).append("://");
		String host = url.getHost();
		if (host != null)
			remoteUrl.append(host);
		int port = url.getPort();
		if (port != -1 && port != 80 && port != 443)
			remoteUrl.append(":").append(port);
		String path = url.getPath();
		if (path != null && path.length() > 0) {
			if (!path.startsWith("/"))
				remoteUrl.append("/");
			remoteUrl.append(path);
		}
		return remoteUrl.toString();
	}

	/**
	 * Uses the same rules as sanitizeUri, applied to a URL.
	 */
	public static String sanitizeUrl(URL url) {
		StringBuilder remoteUrl = new StringBuilder();
		String scheme = url.getProtocol();
		if (scheme != null)
			remoteUrl.append(scheme).append("://");
		String host = url.getHost();
		if (host != null)
			remoteUrl.append(host);
		int port = url.getPort();
		if (port != -1 && port != 80 && port != 443)
			remoteUrl.append(":").append(port);
		String path = url.getPath();
		if (path != null && path.length() > 0) {
			if (!path.startsWith("/"))
				remoteUrl.append("/");
			remoteUrl.append(path);
		}
		return remoteUrl.toString();
	}
}
