package com.semarchy.xdi.base.core.auth;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tokens from security metadata given as name/value pairs (e.g. from a JSON document).
 */
public final class AuthenticationFactory {

	/** "additionalParameters.NAME" (or additionnal_parameters.NAME, oauth2. prefix allowed) gives an extra request parameter. */
	private static final Pattern EXTRA = Pattern.compile("(?i)(?:oauth2[._])?additionn?al_?parameters\\.(.+)"); //$NON-NLS-1$

	/** One metadata per distinct settings, so that its token is reused while it is fresh. */
	private static final Map<Map<String, String>, OAuth2Metadata> CACHE = new ConcurrentHashMap<>();

	private AuthenticationFactory() {
	}

	/**
	 * The OAuth2 access token for params. Names are matched ignoring case, "_", "." and "-" and an
	 * "oauth2" prefix: accessToken, refreshToken, flowType (or grantType), tokenEndpoint, clientId,
	 * clientSecret, username (or login), password, scope, expiresIn, numberOfAttempts,
	 * connectionTimeout, tokenEndpointHttpMethod, sendClientCredentialsPolicy (or
	 * clientCredentialPolicy), sendClientId, sendClientSecret, proxyHost, proxyPort, proxyUser,
	 * proxyPassword, additionalParameters (properties text) and additionalParameters.NAME.
	 */
	public static String getOAuth2Token(Map<String, String> params) throws Exception {
		OAuth2Metadata m = CACHE.get(params);
		if (m == null) {
			m = toMetadata(params);
			CACHE.put(new HashMap<>(params), m);
		}
		return OAuth2.getToken(m);
	}

	private static OAuth2Metadata toMetadata(Map<String, String> params) throws Exception {
		OAuth2Metadata m = new OAuth2Metadata();
		boolean sendClientId = false, sendClientSecret = false;
		for (Map.Entry<String, String> e : params.entrySet()) {
			String v = e.getValue();
			Matcher extra = EXTRA.matcher(e.getKey());
			if (extra.matches()) {
				if (m.additionnalParameters == null) {
					m.additionnalParameters = new Properties();
				}
				m.additionnalParameters.setProperty(extra.group(1), v);
				continue;
			}
			String k = e.getKey().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); //$NON-NLS-1$ //$NON-NLS-2$
			if (k.startsWith("oauth2")) { //$NON-NLS-1$
				k = k.substring(6);
			}
			switch (k) {
			case "accesstoken": m.accessToken = v; break; //$NON-NLS-1$
			case "refreshtoken": m.refreshToken = v; break; //$NON-NLS-1$
			case "flowtype": case "granttype": m.flowType = v; break; //$NON-NLS-1$ //$NON-NLS-2$
			case "tokenendpoint": m.tokenEndpoint = v; break; //$NON-NLS-1$
			case "clientid": m.clientId = v; break; //$NON-NLS-1$
			case "clientsecret": m.clientSecret = v; break; //$NON-NLS-1$
			case "username": case "login": m.login = v; break; //$NON-NLS-1$ //$NON-NLS-2$
			case "password": m.password = v; break; //$NON-NLS-1$
			case "scope": m.scope = v; break; //$NON-NLS-1$
			case "expiresin": m.expiresIn = Long.valueOf(v.trim()); break; //$NON-NLS-1$
			case "numberofattempts": m.numberOfAttempts = Integer.valueOf(v.trim()); break; //$NON-NLS-1$
			case "connectiontimeout": m.connectionTimeout = Integer.valueOf(v.trim()); break; //$NON-NLS-1$
			case "tokenendpointhttpmethod": m.tokenEndpointHttpMethod = v; break; //$NON-NLS-1$
			case "sendclientcredentialspolicy": case "clientcredentialpolicy": //$NON-NLS-1$ //$NON-NLS-2$
				m.clientCredentialPolicy = OAuth2.CredentialMode.fromLabel(v);
				if (m.clientCredentialPolicy == null) {
					throw new IllegalArgumentException("Unknown OAuth2 client credentials policy: " + v); //$NON-NLS-1$
				}
				break;
			case "sendclientid": sendClientId = Boolean.parseBoolean(v.trim()); break; //$NON-NLS-1$
			case "sendclientsecret": sendClientSecret = Boolean.parseBoolean(v.trim()); break; //$NON-NLS-1$
			case "proxyhost": m.proxyHost = v; break; //$NON-NLS-1$
			case "proxyport": m.proxyPort = Integer.parseInt(v.trim()); break; //$NON-NLS-1$
			case "proxyuser": m.proxyUser = v; break; //$NON-NLS-1$
			case "proxypassword": m.proxyPassword = v; break; //$NON-NLS-1$
			case "additionalparameters": case "additionnalparameters": //$NON-NLS-1$ //$NON-NLS-2$
				if (m.additionnalParameters == null) {
					m.additionnalParameters = new Properties();
				}
				m.additionnalParameters.load(new StringReader(v));
				break;
			default:
				break;
			}
		}
		if (m.clientCredentialPolicy == null) {
			// as the legacy flags of the web service action say
			m.clientCredentialPolicy = !sendClientId ? OAuth2.CredentialMode.NONE
					: sendClientSecret ? OAuth2.CredentialMode.PARAMETER_CLIENT_ID_AND_SECRET : OAuth2.CredentialMode.PARAMETER_CLIENT_ID;
		}
		return m;
	}
}
