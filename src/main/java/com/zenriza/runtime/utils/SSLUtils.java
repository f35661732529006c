package com.zenriza.runtime.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Loads trust and key stores into the JDK's default trust and key managers.
 */
public final class SSLUtils {

	private SSLUtils() {
	}

	/** Trust managers of the store at path; a null type is the JDK default store type. */
	public static TrustManager[] loadTrustStore(String path, String type, String password) throws GeneralSecurityException, IOException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(load(path, type, password));
		return tmf.getTrustManagers();
	}

	/** Key managers of the store at path; the store password also opens the keys. */
	public static KeyManager[] loadKeyStore(String path, String type, String password)
			throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(path, type, password), password == null ? new char[0] : password.toCharArray());
		return kmf.getKeyManagers();
	}

	private static KeyStore load(String path, String type, String password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore ks = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, password == null ? null : password.toCharArray());
		}
		return ks;
	}
}
