/*
 * A message part's path, owning operation, use, first output element name and type flag.
 */
package com.zenriza.engine.actionCodes.wsdl;

public class Part {
	public String path;
	public Operation operation;
	public String firstOutputElementName;

	public String getName() {
		return path.substring(path.lastIndexOf("/") + 1);
	}

	public String use;
	public boolean hasType = false;

}
