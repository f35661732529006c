/*
 * Base for actions run either once without a result set (executeSimpleCode passes null to prepare)
 * or with a fetched result set (executeDirectBindedFetch passes it through). Both call prepare,
 * then execute, return 0 on success, rethrow EngineExceptionI unchanged and wrap any other
 * Throwable in one. getCode resolves the action text, substituting bound values when a result set
 * is present.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * action qui ne recoit pas de résultat set
 */
public abstract class AbstractAction extends ActionCodeTypeI {

	public AbstractAction(String pActionCodeName, boolean pBNullCodeAllowed) {
		super(pActionCodeName, pBNullCodeAllowed);
	}

	public abstract void execute() throws Throwable;

	public int executeSimpleCode() throws EngineExceptionI {

		try {
			prepare(null);
			execute();
			return 0;
		} catch (Throwable t) {
			if (t instanceof EngineExceptionI) {
				throw (EngineExceptionI)t;
			}
			throw new EngineExceptionI(t);
		}
	}

	/**
	 * prepare binded code
	 *
	 * @param rSet 
	 * @throws EngineExceptionI
	 */
	public abstract void prepare(ResultSet rSet) throws EngineExceptionI;

	public int executeDirectBindedFetch(
			int pNumrecord, 
			ResultSet sourceRset, 
			ResultSetMetaData sourceRsetMetaData)
	throws InterruptedException, EngineExceptionI, SQLException {
		// prepare sits outside the try, so its own exceptions propagate as declared without
		// wrapping.
		prepare(sourceRset);
		try { // on rappelle directement la methode d'execution de l'action
			execute();
			return 0;
		} catch (Throwable t) {
			if (t instanceof EngineExceptionI) {
				throw (EngineExceptionI)t;
			}
			throw new EngineExceptionI(t);
		}
	}

	/**
	 * Unlike the two-argument form, this one fails with AbstractAction.0 when no code text is
	 * defined.
	 */
	public String getCode(ResultSet rSet) throws EngineExceptionI {
		final String val = getCode(rSet, null);
		if (val == null) {
			throw new EngineExceptionI(Messages.getString("AbstractAction.0"));
		}
		return val;
	}

	public String getCode(ResultSet rSet, String replacment) throws EngineExceptionI {
		// Null or empty text yields the replacement, with a result set the bound substitution,
		// otherwise the raw text.
		if ((actionTxtCode == null) || (actionTxtCode.isEmpty())) {
			return replacment;
		} else {
			if (rSet != null) {
				final String strFinalActionCode = getFinalBindedCode(rSet, actionTxtCode);
				return strFinalActionCode;
			} else {
				return actionTxtCode;
			}
		}
	}

}
