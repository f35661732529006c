/*
 * Holds the formatting settings for a file as plain public fields with no behaviour; fileFormat
 * starts at -1, which matches neither FORMAT_VARIABLE nor FORMAT_POSITIONAL.
 */
package com.zenriza.engine.actionCodes.file;

import java.text.DateFormat;
import java.text.DecimalFormat;

public class FileProperties {
    public static final int FORMAT_VARIABLE = 0;
    public static final int FORMAT_POSITIONAL = 1;
    public int fileFormat = -1;
    public DecimalFormat decimalFormat;
    public DateFormat dateFormat;
    public String strDateFormat;
    public String stringPadChar;
    public String stringDelimiter;
    public String numericPadChar;
    public boolean booleanAsNumeric;
}
