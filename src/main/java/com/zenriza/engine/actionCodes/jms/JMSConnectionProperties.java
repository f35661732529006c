/*
 * Collects JNDI and JMS connection settings through setters and turns the naming-related ones into
 * a java.util.Properties set for building an initial context. getProperties first copies the
 * free-form entries added with setProperty, then adds each typed field that is set. A typed field
 * therefore replaces a free-form entry with the same key. The JMS login, password, client id and
 * connection factory name are kept apart and are only read back through getters; none of them is
 * put into the properties.
 */
package com.zenriza.engine.actionCodes.jms;

import com.zenriza.engine.secret.ISecretValue;

import java.util.Properties;

import javax.naming.Context;

public class JMSConnectionProperties {
	
	private String dnsUrls;
	private String controlFactories;
	private String objectFactories;
	private String stateFactories;
	private String packagePrefixes;
	private String namingLanguage;
	private String namingReferral;
	/**
	 * Nullable on purpose: null leaves the authoritative key out of the properties, while true or
	 * false writes it as the matching text.
	 */
	private Boolean useMostAuthoritative;
	/**
	 * Nullable; when set it is written as its decimal text, so 50 becomes the string 50.
	 */
	private Integer batchSize;
	private String initialContextFactory;
	private String jndiProviderUrl;
	private String securityAuthentication;
	private String securityCredentials;
	private String securityPrincipals;
	private String securityProtocol;
	private String connectionFactoryName;
	/**
	 * Login and password are held as secret values and are never added by getProperties.
	 */
	private ISecretValue jmsLogin;
	private ISecretValue jmsPassword;

	public void setDnsUrls(String localStringBindedParameter) {
		dnsUrls = localStringBindedParameter;
	}

	public void setControlFactories(String localStringBindedParameter) {
		controlFactories = localStringBindedParameter;
	}

	public void setObjectFactories(String localStringBindedParameter) {
		objectFactories = localStringBindedParameter;
	}

	public void setStateFactories(String localStringBindedParameter) {
		stateFactories = localStringBindedParameter;
	}

	public void setPackagePrefixes(String localStringBindedParameter) {
		packagePrefixes = localStringBindedParameter;
	}

	public void setNamingLanguage(String localStringBindedParameter) {
		namingLanguage = localStringBindedParameter;
	}

	public void setNamingReferral(String localStringBindedParameter) {
		namingReferral = localStringBindedParameter;
	}

	public void setUseMostAuthoritative(Boolean localStringBindedParameter) {
		useMostAuthoritative = localStringBindedParameter;
	}

	public void setBatchSize(Integer localStringBindedParameter) {
		batchSize = localStringBindedParameter;
	}

	public void setInitialContextFactory(String localStringBindedParameter) {
		initialContextFactory = localStringBindedParameter;
	}

	public void setJndiProviderUrl(String localStringBindedParameter) {
		jndiProviderUrl = localStringBindedParameter;
	}

	public void setSecurityAuthentication(String localStringBindedParameter) {
		securityAuthentication = localStringBindedParameter;
	}

	public void setSecurityCredentials(String localStringBindedParameter) {
		securityCredentials = localStringBindedParameter;
	}

	public void setSecurityPrincipals(String localStringBindedParameter) {
		securityPrincipals = localStringBindedParameter;
	}

	public void setSecurityProtocol(String localStringBindedParameter) {
		securityProtocol = localStringBindedParameter;
	}

	public void setConnectionFactoryName(String localStringBindedParameter) {
		connectionFactoryName = localStringBindedParameter;
	}

	public void setJmsLogin(ISecretValue pJmsLogin) {
		jmsLogin = pJmsLogin;
	}

	public void setJmsPassword(ISecretValue pJmsPassword) {
		jmsPassword = pJmsPassword;
	}
	/**
	 * Builds a new Properties object on every call, so changing the result does not alter this
	 * object's settings.
	 */
	public Properties getProperties() {
		Properties props = new Properties();
		// Copied first so that the typed settings below overwrite any free-form entry that uses
		// the same key.
		props.putAll(additionalProperties);
		if (useMostAuthoritative != null) {
			if (useMostAuthoritative) {
				props.put(Context.AUTHORITATIVE, "true");
			} else {
				props.put(Context.AUTHORITATIVE, "false");
			}
		}
		if (batchSize != null) {
			props.put(Context.BATCHSIZE, batchSize.toString());
		}
		// String settings are written only when non-null and non-empty. An empty string counts as
		// unset, so it cannot clear a key that setProperty added.
		if (dnsUrls != null && dnsUrls.length() > 0) {
			props.put(Context.DNS_URL, dnsUrls);
		}
		if (controlFactories != null && controlFactories.length() > 0) {
			// Uses the literal property name here instead of a Context constant.
			props.put("java.naming.factory.control", controlFactories);
		}
		if (initialContextFactory != null && initialContextFactory.length() > 0) {
			props.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
		}
		if (objectFactories != null && objectFactories.length() > 0) {
			props.put(Context.OBJECT_FACTORIES, objectFactories);
		}
		if (stateFactories != null && stateFactories.length() > 0) {
			props.put(Context.STATE_FACTORIES, stateFactories);
		}		
		if (packagePrefixes != null && packagePrefixes.length() > 0) {
			props.put(Context.URL_PKG_PREFIXES, packagePrefixes);
		}
		if (namingLanguage != null && namingLanguage.length() > 0) {
			props.put(Context.LANGUAGE, namingLanguage);
		}		
		if (jndiProviderUrl != null && jndiProviderUrl.length() > 0) {
			props.put(Context.PROVIDER_URL, jndiProviderUrl);
		}
		if (namingReferral != null && namingReferral.length() > 0) {
			props.put(Context.REFERRAL, namingReferral);
		}
		if (securityAuthentication != null && securityAuthentication.length() > 0) {
			props.put(Context.SECURITY_AUTHENTICATION, securityAuthentication);
		}
		if (securityCredentials != null && securityCredentials.length() > 0) {
			props.put(Context.SECURITY_CREDENTIALS, securityCredentials);
		}
		if (securityPrincipals != null && securityPrincipals.length() > 0) {
			props.put(Context.SECURITY_PRINCIPAL, securityPrincipals);
		}
		if (securityProtocol != null && securityProtocol.length() > 0) {
			props.put(Context.SECURITY_PROTOCOL, securityProtocol);
		}

		return props;
	}
	public ISecretValue getJmsLogin() {
		return jmsLogin;
	}

	public ISecretValue getJmsPassword() {
		return jmsPassword;
	}

	public String getConnectionFactoryName() {
		return connectionFactoryName;
	}

	/**
	 * Free-form entries added through setProperty; this field is package-visible and is copied
	 * into each getProperties result.
	 */
	Properties additionalProperties = new Properties();

	/**
	 * Calling this again with the same name replaces the earlier value, as with any Properties
	 * entry.
	 */
	public void setProperty(String name, String value) {
		additionalProperties.setProperty(name, value);
	}

	/**
	 * The client id is only held for callers and is not passed to JNDI.
	 */
	private String jmsClientId;

	public void setJmsClientId(String localStringBindedParameter) {
		jmsClientId = localStringBindedParameter;
	}

	public String getJmsClientId() {
		return jmsClientId;
	}

	public String getJndiProviderUrl() {
		return jndiProviderUrl;
	}
	

}
