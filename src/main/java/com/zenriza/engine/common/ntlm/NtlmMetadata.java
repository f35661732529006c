package com.zenriza.engine.common.ntlm;

/**
 * NTLM credentials: user, password and optional domain.
 */
public class NtlmMetadata {

	private final String user;
	private final String password;
	private final String domain;

	public NtlmMetadata(String user, String password, String domain) {
		this.user = user;
		this.password = password;
		this.domain = domain;
	}

	/** DOMAIN\\user, or the user alone when there is no domain. */
	public String getFullNtlmUser() {
		return domain == null || domain.isEmpty() ? user : domain + "\\" + user; //$NON-NLS-1$
	}

	public String getNtlmPassword() {
		return password;
	}
}
