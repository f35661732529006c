/*
 * Groups a port's path, its Wsdl and its operations, appended in call order without duplicate
 * checks.
 */
package com.zenriza.engine.actionCodes.wsdl;

import java.util.ArrayList;
import java.util.List;

public class Port {
	public String path;
	public Wsdl wsdl;
	List<Operation> operations = new ArrayList<Operation>();

	public void addOperation(Operation operation) {
		this.operations.add(operation);

	};
}
