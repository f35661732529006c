package com.semarchy.xdi.base.core.auth;

import java.util.Properties;

import org.apache.logging.log4j.Logger;

/**
 * OAuth 2.0 settings of a client and its current tokens, filled by the caller and updated by
 * {@link OAuth2#getToken(OAuth2Metadata)}.
 */
public class OAuth2Metadata {
	public String accessToken;
	public String refreshToken;
	/** Grant type used when there is no refresh token: client_credentials, password, ... */
	public String flowType;
	public String tokenEndpoint;
	public String proxyHost;
	public int proxyPort;
	public String proxyUser;
	public String proxyPassword;
	/** POST (default) or GET. */
	public String tokenEndpointHttpMethod;
	public String scope;
	public String clientId;
	public String clientSecret;
	public String login;
	public String password;
	/** Lifetime in seconds of the given access token; 0 or null: unknown. */
	public Long expiresIn;
	public Integer numberOfAttempts;
	/** Connection and read timeout in milliseconds; 0 or less: none. */
	public Integer connectionTimeout;
	public OAuth2.CredentialMode clientCredentialPolicy;
	/** Extra parameters of the token request. */
	public Properties additionnalParameters;

	/** Time (ms) after which accessToken is stale; 0: not known. */
	long expiresAt;
	Logger logger;
}
