package com.zenriza.engine.jdbc;

import java.sql.ResultSet;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.NamedObjectManager;

/** Test consumer of a named result set: counts its rows into NB, after AFTER (another name) is ready. */
public class NamedObjectReader extends ActionCodeTypeI {

	public NamedObjectReader() {
		bNullCodeAllowed = true;
	}

	@Override
	public int executeSimpleCode() throws EngineExceptionI {
		String name = getLocalStringParameter("NAMED_OBJECT");
		NamedObjectManager m = getActionContext().getNamedObjectManager();
		try {
			ResultSet rs = (ResultSet) m.waitObject(name);
			m.setReady(name);
			m.waitReady(getLocalStringParameter("AFTER", name));
			int n = 0;
			while (rs.next()) {
				n++;
			}
			publishVariable("NB", n);
		} catch (Exception e) {
			throw new EngineExceptionI(e);
		} finally {
			m.setCompleted(name);
		}
		return 0;
	}
}
