package com.zenriza.engine.actionCodes.utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Small file helpers of the action codes.
 */
public class Tools {

	/** The whole text of a file, in encoding (the platform charset when null or empty). */
	public static String readFileAsString(String path, String encoding) throws IOException {
		Charset cs = (encoding == null || encoding.isEmpty()) ? Charset.defaultCharset() : Charset.forName(encoding);
		return new String(Files.readAllBytes(Paths.get(path)), cs);
	}
}
