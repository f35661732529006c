package com.stambia.net.proxy;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Builds URLs whose connections go through a proxy and carry credentials and SSL settings.
 */
public final class URLUtil {

	/** How the user authenticates to the server. */
	public enum AuthenticationType {
		BASIC, NTLM
	}

	private URLUtil() {
	}

	/**
	 * A URL for address whose every opened connection goes through proxy (null: direct), uses sf and
	 * hv for HTTPS when given, and authenticates the user with type (BASIC: an Authorization header;
	 * NTLM: a per-connection Authenticator). Proxy credentials are sent when proxyUser is set.
	 */
	public static URL createURL(String address, AuthenticationType type, String user, String password, Proxy proxy,
			String proxyUser, String proxyPassword, SSLSocketFactory sf, HostnameVerifier hv) throws MalformedURLException {
		final URL target = new URL(address);
		URLStreamHandler handler = new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				return openConnection(u, proxy);
			}

			@Override
			protected URLConnection openConnection(URL u, Proxy p) throws IOException {
				URLConnection c = new URL(u.toExternalForm()).openConnection(p == null ? Proxy.NO_PROXY : p);
				if (c instanceof HttpsURLConnection) {
					if (sf != null) {
						((HttpsURLConnection) c).setSSLSocketFactory(sf);
					}
					if (hv != null) {
						((HttpsURLConnection) c).setHostnameVerifier(hv);
					}
				}
				if (c instanceof HttpURLConnection) {
					HttpURLConnection hc = (HttpURLConnection) c;
					boolean ntlm = type == AuthenticationType.NTLM && user != null;
					setUserHeader(hc, ntlm ? null : user, password, proxyUser, proxyPassword);
					if (ntlm || proxyUser != null) {
						hc.setAuthenticator(new Authenticator() {
							@Override
							protected PasswordAuthentication getPasswordAuthentication() {
								if (getRequestorType() == RequestorType.PROXY) {
									return proxyUser == null ? null : new PasswordAuthentication(proxyUser, chars(proxyPassword));
								}
								return ntlm ? new PasswordAuthentication(user, chars(password)) : null;
							}
						});
					}
				}
				return c;
			}
		};
		return new URL(null, target.toExternalForm(), handler);
	}

	/**
	 * Sets the Basic Authorization header when user is not null, and the Basic
	 * Proxy-Authorization header when proxyUser is not null. A null password is "".
	 */
	public static void setUserHeader(HttpURLConnection c, String user, String password, String proxyUser, String proxyPassword) {
		if (user != null) {
			c.setRequestProperty("Authorization", basic(user, password)); //$NON-NLS-1$
		}
		if (proxyUser != null) {
			c.setRequestProperty("Proxy-Authorization", basic(proxyUser, proxyPassword)); //$NON-NLS-1$
		}
	}

	private static String basic(String user, String password) {
		String up = user + ":" + (password == null ? "" : password); //$NON-NLS-1$ //$NON-NLS-2$
		return "Basic " + Base64.getEncoder().encodeToString(up.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
	}

	private static char[] chars(String s) {
		return s == null ? new char[0] : s.toCharArray();
	}
}
