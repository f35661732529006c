package com.semarchy.xdi.base.core.auth;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0 request signing (RFC 5849).
 */
public final class OAuth {

	private static final SecureRandom RANDOM = new SecureRandom();

	private OAuth() {
	}

	/**
	 * The Authorization header value ("OAuth oauth_consumer_key=..., oauth_signature=...") of a
	 * request of httpMethod to url with the given query and form parameters. A query string left
	 * in url is signed too.
	 */
	public static String generateHeader(String url, String httpMethod, OAuthMetadata m, Map<String, String> params) throws Exception {
		String method = m.signatureMethod == null || m.signatureMethod.isEmpty() ? "HMAC-SHA1" : m.signatureMethod.toUpperCase(); //$NON-NLS-1$
		Map<String, String> oauth = new LinkedHashMap<>();
		oauth.put("oauth_consumer_key", m.consumerKey); //$NON-NLS-1$
		oauth.put("oauth_nonce", Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong())); //$NON-NLS-1$
		oauth.put("oauth_signature_method", method); //$NON-NLS-1$
		oauth.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000)); //$NON-NLS-1$
		if (m.token != null) {
			oauth.put("oauth_token", m.token); //$NON-NLS-1$
		}
		oauth.put("oauth_version", m.version == null ? "1.0" : m.version); //$NON-NLS-1$ //$NON-NLS-2$

		// signature base string (RFC 5849 3.4.1)
		URI uri = new URI(url);
		List<String> pairs = new ArrayList<>();
		if (uri.getRawQuery() != null) {
			for (String kv : uri.getRawQuery().split("&")) { //$NON-NLS-1$
				if (!kv.isEmpty()) {
					int eq = kv.indexOf('=');
					String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
					String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8); //$NON-NLS-1$
					pairs.add(encode(k) + "=" + encode(v)); //$NON-NLS-1$
				}
			}
		}
		if (params != null) {
			params.forEach((k, v) -> pairs.add(encode(k) + "=" + encode(v == null ? "" : v))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		oauth.forEach((k, v) -> pairs.add(encode(k) + "=" + encode(v))); //$NON-NLS-1$
		pairs.sort(Comparator.comparing((String p) -> p.substring(0, p.indexOf('='))).thenComparing(p -> p.substring(p.indexOf('=') + 1)));
		String scheme = uri.getScheme().toLowerCase();
		int port = uri.getPort();
		boolean defaultPort = port == -1 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443); //$NON-NLS-1$ //$NON-NLS-2$
		String baseUri = scheme + "://" + uri.getHost().toLowerCase() + (defaultPort ? "" : ":" + port) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath()); //$NON-NLS-1$
		String base = httpMethod.toUpperCase() + "&" + encode(baseUri) + "&" + encode(String.join("&", pairs)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String key = encode(m.consumerSecret == null ? "" : m.consumerSecret) + "&" + encode(m.tokenSecret == null ? "" : m.tokenSecret); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		String signature;
		if ("PLAINTEXT".equals(method)) { //$NON-NLS-1$
			signature = key;
		} else if ("HMAC-SHA1".equals(method) || "HMAC-SHA256".equals(method)) { //$NON-NLS-1$ //$NON-NLS-2$
			String algorithm = method.equals("HMAC-SHA1") ? "HmacSHA1" : "HmacSHA256"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
			signature = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		} else {
			throw new IllegalArgumentException("Unsupported OAuth signature method: " + m.signatureMethod); //$NON-NLS-1$
		}
		oauth.put("oauth_signature", signature); //$NON-NLS-1$

		StringBuilder header = new StringBuilder("OAuth "); //$NON-NLS-1$
		oauth.forEach((k, v) -> header.append(header.length() > 6 ? ", " : "").append(encode(k)).append("=\"").append(encode(v)).append('"')); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return header.toString();
	}

	/** RFC 3986 percent-encoding (RFC 5849 3.6). */
	static String encode(String s) {
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
}
