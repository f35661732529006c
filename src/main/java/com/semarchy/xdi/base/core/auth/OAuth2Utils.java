package com.semarchy.xdi.base.core.auth;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Helpers around the OAuth 2.0 metadata.
 */
public final class OAuth2Utils {

	static final ObjectMapper MAPPER = new ObjectMapper();

	private OAuth2Utils() {
	}

	/** The logger that reports the token requests of m. */
	public static void setLog4JLogger(OAuth2Metadata m, Logger logger) {
		m.logger = logger;
	}

	/**
	 * The members of a JSON object as properties: nested objects give dotted names
	 * ("a":{"b":1} gives a.b=1), arrays their JSON text; null members are left out.
	 */
	public static Properties authJsonToProperties(String json) throws Exception {
		JsonNode root = MAPPER.readTree(json);
		if (root == null || !root.isObject()) {
			throw new IllegalArgumentException("OAuth2 metadata is not a JSON object"); //$NON-NLS-1$
		}
		Properties p = new Properties();
		flatten("", root, p); //$NON-NLS-1$
		return p;
	}

	private static void flatten(String prefix, JsonNode node, Properties p) {
		for (Map.Entry<String, JsonNode> e : node.properties()) {
			JsonNode v = e.getValue();
			if (v.isObject()) {
				flatten(prefix + e.getKey() + ".", v, p); //$NON-NLS-1$
			} else if (!v.isNull()) {
				p.setProperty(prefix + e.getKey(), v.isValueNode() ? v.asText() : v.toString());
			}
		}
	}

	public static Map<String, String> convertPropertiesToMap(Properties p) {
		Map<String, String> map = new HashMap<>();
		for (String name : p.stringPropertyNames()) {
			map.put(name, p.getProperty(name));
		}
		return map;
	}
}
