package com.semarchy.xdi.base.core.auth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.stambia.net.proxy.URLUtil;

/**
 * OAuth 2.0 access tokens (RFC 6749): the cached token while it is fresh, else a token request
 * at the token endpoint.
 */
public final class OAuth2 {

	/** Where the client credentials go in a token request. */
	public enum CredentialMode {
		/** Not as parameters: a client id (and secret) is sent in a Basic Authorization header (RFC 6749 2.3.1). */
		NONE("none"), //$NON-NLS-1$
		/** client_id as a form parameter, no secret (public client). */
		PARAMETER_CLIENT_ID("client_id"), //$NON-NLS-1$
		/** client_id and client_secret as form parameters. */
		PARAMETER_CLIENT_ID_AND_SECRET("client_id_and_secret"); //$NON-NLS-1$

		private final String label;

		CredentialMode(String label) {
			this.label = label;
		}

		/** The mode of a label or name, ignoring case, spaces and dashes; null if unknown. */
		public static CredentialMode fromLabel(String label) {
			if (label == null) {
				return null;
			}
			String l = label.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
			for (CredentialMode mode : values()) {
				if (mode.label.equals(l) || mode.name().toLowerCase(Locale.ROOT).equals(l)) {
					return mode;
				}
			}
			return null;
		}
	}

	/** Milliseconds taken off a token's lifetime, so that it is not used just as it expires. */
	private static final long EXPIRY_MARGIN_MS = 10_000;

	private OAuth2() {
	}

	/**
	 * The access token of m. A token is reused until its lifetime (expiresIn, or expires_in of the
	 * response) runs out; then, or when there is none, a new one is requested at the token endpoint,
	 * with the refresh token if there is one, else with the grant flowType. The request is tried
	 * numberOfAttempts times; the tokens of the response are stored in m.
	 */
	public static String getToken(OAuth2Metadata m) throws Exception {
		synchronized (m) {
			long now = System.currentTimeMillis();
			if (m.accessToken != null && m.expiresAt == 0 && m.expiresIn != null && m.expiresIn > 0) {
				m.expiresAt = now + m.expiresIn * 1000 - EXPIRY_MARGIN_MS;
			}
			if (m.accessToken != null && (m.expiresAt == 0 || now < m.expiresAt)) {
				return m.accessToken;
			}
			if (m.tokenEndpoint == null || m.tokenEndpoint.isEmpty()) {
				if (m.accessToken != null) {
					return m.accessToken;
				}
				throw new IllegalStateException("OAuth2: no access token and no token endpoint"); //$NON-NLS-1$
			}
			int attempts = m.numberOfAttempts == null || m.numberOfAttempts < 1 ? 1 : m.numberOfAttempts;
			Exception last = null;
			for (int i = 1; i <= attempts; i++) {
				try {
					JsonNode json = request(m);
					m.accessToken = text(json, "access_token"); //$NON-NLS-1$
					if (m.accessToken == null) {
						throw new IOException("OAuth2: no access_token in the response of " + m.tokenEndpoint); //$NON-NLS-1$
					}
					if (text(json, "refresh_token") != null) { //$NON-NLS-1$
						m.refreshToken = text(json, "refresh_token"); //$NON-NLS-1$
					}
					long expires = json.path("expires_in").asLong(0); //$NON-NLS-1$
					m.expiresAt = expires > 0 ? System.currentTimeMillis() + expires * 1000 - EXPIRY_MARGIN_MS : 0;
					return m.accessToken;
				} catch (Exception e) {
					last = e;
					if (m.refreshToken != null && m.flowType != null) {
						m.refreshToken = null;
					}
					if (m.logger != null) {
						m.logger.warn("OAuth2 token request " + i + "/" + attempts + " failed: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}
			}
			throw last;
		}
	}

	private static JsonNode request(OAuth2Metadata m) throws Exception {
		Map<String, String> form = new LinkedHashMap<>();
		if (m.refreshToken != null) {
			form.put("grant_type", "refresh_token"); //$NON-NLS-1$ //$NON-NLS-2$
			form.put("refresh_token", m.refreshToken); //$NON-NLS-1$
		} else {
			form.put("grant_type", m.flowType); //$NON-NLS-1$
			if (m.login != null) {
				form.put("username", m.login); //$NON-NLS-1$
				form.put("password", m.password == null ? "" : m.password); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (m.scope != null) {
			form.put("scope", m.scope); //$NON-NLS-1$
		}
		CredentialMode mode = m.clientCredentialPolicy == null ? CredentialMode.NONE : m.clientCredentialPolicy;
		if (m.clientId != null && mode != CredentialMode.NONE) {
			form.put("client_id", m.clientId); //$NON-NLS-1$
			if (mode == CredentialMode.PARAMETER_CLIENT_ID_AND_SECRET && m.clientSecret != null) {
				form.put("client_secret", m.clientSecret); //$NON-NLS-1$
			}
		}
		if (m.additionnalParameters != null) {
			for (String name : m.additionnalParameters.stringPropertyNames()) {
				form.put(name, m.additionnalParameters.getProperty(name));
			}
		}
		StringBuilder body = new StringBuilder();
		form.forEach((k, v) -> {
			if (v != null) {
				body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=') //$NON-NLS-1$ //$NON-NLS-2$
						.append(URLEncoder.encode(v, StandardCharsets.UTF_8));
			}
		});

		boolean get = "GET".equalsIgnoreCase(m.tokenEndpointHttpMethod); //$NON-NLS-1$
		URL url = new URL(get ? m.tokenEndpoint + (m.tokenEndpoint.contains("?") ? "&" : "?") + body : m.tokenEndpoint); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Proxy proxy = m.proxyHost == null || m.proxyHost.isEmpty() || m.proxyPort <= 0 ? Proxy.NO_PROXY
				: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(m.proxyHost, m.proxyPort));
		HttpURLConnection c = (HttpURLConnection) URLUtil.createURL(url.toString(), URLUtil.AuthenticationType.BASIC,
				mode == CredentialMode.NONE ? m.clientId : null, m.clientSecret, proxy, proxy == Proxy.NO_PROXY ? null : m.proxyUser,
				m.proxyPassword, null, null).openConnection();
		if (m.connectionTimeout != null && m.connectionTimeout > 0) {
			c.setConnectTimeout(m.connectionTimeout);
			c.setReadTimeout(m.connectionTimeout);
		}
		c.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		if (m.logger != null) {
			m.logger.debug("OAuth2 token request (" + form.get("grant_type") + ") to " + m.tokenEndpoint); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (get) {
			c.setRequestMethod("GET"); //$NON-NLS-1$
		} else {
			c.setRequestMethod(m.tokenEndpointHttpMethod == null ? "POST" : m.tokenEndpointHttpMethod.toUpperCase(Locale.ROOT)); //$NON-NLS-1$
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		String response = read(status < 400 ? c.getInputStream() : c.getErrorStream());
		if (status < 200 || status >= 300) {
			throw new IOException("OAuth2 token endpoint " + m.tokenEndpoint + " answered " + status + ": " + response); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return OAuth2Utils.MAPPER.readTree(response);
	}

	private static String text(JsonNode json, String name) {
		JsonNode v = json.get(name);
		return v == null || v.isNull() ? null : v.asText();
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return ""; //$NON-NLS-1$
		}
		try (in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}
