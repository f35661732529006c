package com.zenriza.engine.actionCodes.utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File helpers of the action codes.
 */
public class Tools {

	/** The whole text of a file, read with the given encoding, or the platform one when null. */
	public static String readFileAsString(String path, String encoding) throws IOException {
		Charset charset = encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
		return new String(Files.readAllBytes(Paths.get(path)), charset);
	}
}
