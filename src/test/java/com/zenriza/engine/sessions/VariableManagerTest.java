/*
 * Runs VariableManagerActionCodeI actions and checks session variable values, the rows saved to
 * IND_SESSION_VARIABLE_VAR, and the failures of invalid operations. Each test instance names its
 * own in-memory H2 database, so the runOnH2 calls within one test share the saved rows. That
 * sharing is how a later session reads what an earlier one saved.
 */
package com.zenriza.engine.sessions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.zenriza.engine.Deliveries;

/** VariableManagerActionCodeI: session variables, saved to and read from IND_SESSION_VARIABLE_VAR on H2. */
class VariableManagerTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the database between runs, and the random name, made anew for each
	 * test instance, keeps tests from sharing rows.
	 */
	private final String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";

	private Deliveries run(String actions) throws Exception {
		return Deliveries.runOnH2(url, actions);
	}

	private static String var(String name, String... params) {
		return Deliveries.action(name, "VariableManagerActionCodeI", null, params);
	}

	/**
	 * Returns the saved rows as NAME=VALUE strings, in VAR_NO_LINE order.
	 */
	private List<String> saved() throws Exception {
		return Deliveries.rows(url, "select VAR_NAME || '=' || VAR_VALUE from IND_SESSION_VARIABLE_VAR order by VAR_NO_LINE");
	}

	@Test
	void setsIncrementsAndUsesASessionVariable() throws Exception {
		// Set gives 5 and Increment by 3 gives 8. Keep has no operation, so it declares COUNTER
		// with 100 but keeps the 8. LABEL then expands ${COUNTER} to n=8. The leading slash in
		// /COUNTER still names the same variable.
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ var("Set", "VAR_NAME", "/COUNTER", "VAR_TYPE", "Integer", "VAR_OPERATION", "Set", "VAR_VALUE", "5")
				+ var("Inc", "VAR_NAME", "COUNTER", "VAR_TYPE", "Integer", "VAR_OPERATION", "Increment", "VAR_INCREMENT_VALUE", "3")
				+ var("Keep", "VAR_NAME", "COUNTER", "VAR_TYPE", "Integer", "VAR_VALUE", "100")
				+ var("Copy", "VAR_NAME", "LABEL", "VAR_TYPE", "String", "VAR_OPERATION", "Set", "VAR_VALUE", "n=${COUNTER}")
				+ "</delivery>");
		assertTrue(d.ok, d.log);
		// Declare keeps the value the variable already has
		assertEquals("8", d.var("COUNTER"));
		assertEquals("n=8", d.var("LABEL"));
		// Incrementing an Integer whose default is the non-numeric x must fail the delivery.
		Deliveries bad = Deliveries.run("<delivery name='d'>"
				+ var("Inc", "VAR_NAME", "C", "VAR_TYPE", "Integer", "VAR_OPERATION", "Increment", "VAR_DEFAULT_VALUE", "x",
						"VAR_INCREMENT_VALUE", "1") + "</delivery>");
		assertFalse(bad.ok);
	}

	@Test
	void savesToAndReadsFromTheSessionVariableTable() throws Exception {
		// the refresh reads on the connection of transaction R, where @SEEN is set
		Deliveries first = run("<action name='Open' class='JdbcActionCodeI'><parameter name='SQL_CONNECTION'>H2</parameter>"
				+ "<parameter name='SQL_TRANSACTION_NAME'>R</parameter><parameter name='SQL_TRANSACTION_TYPE'>NOCOMMIT</parameter>"
				+ "<parameter name='SQL_ACTION_TYPE'>DDL_DML</parameter>"
				+ "<code>set @SEEN = 40</code></action>" + var("Set", "VAR_NAME", "COUNTER", "VAR_TYPE", "Integer", "VAR_OPERATION", "Set",
				"VAR_VALUE", "5", "VAR_SAVE_CONNECTION", "H2")
				+ var("Inc", "VAR_NAME", "COUNTER", "VAR_TYPE", "Integer", "VAR_OPERATION", "Increment",
						"VAR_INCREMENT_VALUE", "3", "VAR_SAVE_CONNECTION", "H2")
				+ var("Refresh", "VAR_NAME", "TOTAL", "VAR_TYPE", "Integer", "VAR_OPERATION", "Refresh",
						"VAR_REFRESH_CONNECTION", "H2", "VAR_REFRESH_TRANSACTION", "R", "VAR_REFRESH_TRANSACTION_TYPE", "NOCOMMIT",
						"VAR_REFRESH_SQL", "select count(*) + @SEEN from IND_SESSION_VARIABLE_VAR"));
		assertTrue(first.ok, first.log);
		assertEquals("41", first.var("TOTAL"));
		// LastValue keeps only the newest value
		assertEquals(List.of("COUNTER=8"), saved());

		// a new session declares the variable from its saved value
		Deliveries second = run(var("Declare", "VAR_NAME", "COUNTER", "VAR_TYPE", "Integer", "VAR_SAVE_CONNECTION", "H2")
				+ var("Restore", "VAR_NAME", "OTHER", "VAR_TYPE", "Integer", "VAR_OPERATION", "SetToSavedValue",
						"VAR_SAVE_CONNECTION", "H2"));
		// Declare takes the saved 8 for COUNTER. SetToSavedValue for OTHER, which was never saved,
		// fails the session.
		assertFalse(second.ok);
		assertEquals("8", second.var("COUNTER"));
		assertTrue(second.var("Restore/CORE_RET_MESS").contains("no value for the variable 'OTHER'"), second.log);
	}

	@Test
	void aShorterValueSavedLaterIsReadBackAlone() throws Exception {
		// The pairs end with VAR_VALUE, so the value is added as the last element: first 300
		// letters a, then a single b.
		String[] save = { "VAR_NAME", "V", "VAR_TYPE", "String", "VAR_OPERATION", "Set", "VAR_SAVE_CONNECTION", "H2",
				"VAR_SAVE_TYPE", "AllValues", "VAR_VALUE" };
		String[] a = java.util.Arrays.copyOf(save, save.length + 1);
		a[save.length] = "a".repeat(300);
		assertTrue(run(var("Long", a)).ok);
		// The pause separates the two saves in time. Declare must then return only b, with no
		// leftover characters of the longer earlier value.
		Thread.sleep(5);
		a[save.length] = "b";
		assertTrue(run(var("Short", a)).ok);
		Deliveries d = run(var("Declare", "VAR_NAME", "V", "VAR_TYPE", "String", "VAR_SAVE_CONNECTION", "H2"));
		assertTrue(d.ok, d.log);
		assertEquals("b", d.var("V"));
	}
}
