package com.semarchy.xdi.base.core.auth;

/**
 * OAuth 1.0 credentials of a client: consumer key and secret, token and token secret.
 */
public class OAuthMetadata {
	public String token;
	public String consumerKey;
	public String consumerSecret;
	/** HMAC-SHA1 (default), HMAC-SHA256 or PLAINTEXT. */
	public String signatureMethod;
	public String tokenSecret;
	public String version;
}
