/*
 * Prints whether a string holding only a block comment and whitespace counts as empty-or-comments,
 * as a manual check of StringOperations.isEmptyOrComments.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.ant.AntActionCodeTypeI;
import com.zenriza.engine.core.objects.data.baseobjects.StringOperations;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

public class TestActionCodeI extends AntActionCodeTypeI {

	public TestActionCodeI() {
		actionCodeName = "Test Class";
		bNullCodeAllowed = true;
	}

	public int executeSimpleCode() throws EngineExceptionI {
		int ret = 0;
		try{
			boolean b=StringOperations.isEmptyOrComments(" /* test de commentaire */ \t"); //$NON-NLS-1$
			System.out.println("Result="+b); //$NON-NLS-1$
		}
		catch(Exception e){e.printStackTrace();}
		// Always 0, even when the check threw and its trace was printed.
		return ret;
	}
}
