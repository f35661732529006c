/*
 * Checks the two script action classes, ScriptingActionCodeI and BeanScriptingActionCodeI. Each
 * test runs small deliveries whose scripts call __ctx__.publishVariable, then reads back the
 * published values, the log and the error messages. A later action's code reads an earlier
 * action's variable through ${Action/NAME}.
 */
package com.zenriza.engine.scripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.zenriza.engine.Deliveries;

class ScriptingTest {

	/**
	 * Builds one action element. SCRIPTING_CONNECTION is written only when connection is non-null,
	 * and the code sits in CDATA so that quotes and < in scripts need no XML escaping.
	 */
	private static String action(String name, String cls, String language, String connection, String code) {
		return "<action name='" + name + "' class='" + cls + "'><parameter name='SCRIPTING_LANGUAGE'>" + language
				+ "</parameter>" + (connection == null ? "" : "<parameter name='SCRIPTING_CONNECTION'>" + connection
						+ "</parameter>") + "<code><![CDATA[" + code + "]]></code></action>";
	}

	@Test
	void javaxScriptPublishesAVariableTheNextActionReadsAndSharesItsConnection() throws Exception {
		// A and B run with no connection name and C runs with OTHER. B still sees A's script
		// variable n while C does not, so script state is expected to follow the connection.
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ action("A", "ScriptingActionCodeI", "javascript", null, "var n = 40 + 2; __ctx__.publishVariable('N', 'n=' + n);")
				+ action("B", "ScriptingActionCodeI", "javascript", null, "__ctx__.publishVariable('ECHO', '${A/N}' + ' seen, n is still ' + n);")
				+ action("C", "ScriptingActionCodeI", "javascript", "OTHER", "__ctx__.publishVariable('SEES_N', String(typeof n != 'undefined'));")
				+ "</delivery>");
		assertTrue(d.ok, d.log);
		assertEquals("n=42", d.var("A/N"));
		assertEquals("n=42 seen, n is still 42", d.var("B/ECHO"));
		assertEquals("false", d.var("C/SEES_N"));
		// The log must also record the published value.
		assertTrue(d.log.contains("ECHO = n=42 seen"), d.log);
	}

	@Test
	void javaxScriptErrorFailsTheActionWithTheScriptMessage() throws Exception {
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ action("A", "ScriptingActionCodeI", "javascript", null, "throw new Error('no such customer');") + "</delivery>");
		assertFalse(d.ok);
		assertTrue(d.var("A/CORE_RET_MESS").contains("no such customer"), d.var("A/CORE_RET_MESS"));
		// An unknown language name must fail as well, with the name in the message.
		Deliveries unknown = Deliveries.run("<delivery name='d'>"
				+ action("A", "ScriptingActionCodeI", "cobol", null, "x") + "</delivery>");
		assertFalse(unknown.ok);
		assertTrue(unknown.var("A/CORE_RET_MESS").contains("cobol"), unknown.log);
	}

	@Test
	void bsfScriptsPublishAVariableTheNextActionReads() throws Exception {
		// Javascript and beanshell in one delivery; S reads J's output through ${J/N}, so "js 42"
		// plus 1 + 1 gives "js 42 then 2".
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ action("J", "BeanScriptingActionCodeI", "javascript", null, "__ctx__.publishVariable('N', 'js ' + (40 + 2));")
				+ action("S", "BeanScriptingActionCodeI", "beanshell", null, "__ctx__.publishVariable(\"ECHO\", \"${J/N} then \" + (1 + 1));")
				+ "</delivery>");
		assertTrue(d.ok, d.log);
		assertEquals("js 42", d.var("J/N"));
		assertEquals("js 42 then 2", d.var("S/ECHO"));
	}

	@Test
	void bsfScriptErrorFailsTheActionWithTheScriptMessage() throws Exception {
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ action("J", "BeanScriptingActionCodeI", "javascript", null, "throw new Error('no such customer');")
				+ "</delivery>");
		assertFalse(d.ok);
		assertTrue(d.var("J/CORE_RET_MESS").startsWith("BSFException : "), d.var("J/CORE_RET_MESS"));
		assertTrue(d.var("J/CORE_RET_MESS").contains("no such customer"), d.var("J/CORE_RET_MESS"));
		// A jython action with a MODULE parameter must fail, with the language named in the
		// message.
		Deliveries module = Deliveries.run("<delivery name='d'><action name='P' class='BeanScriptingActionCodeI'>"
				+ "<parameter name='SCRIPTING_LANGUAGE'>jython</parameter><parameter name='MODULE'>m</parameter>"
				+ "<code>x</code></action></delivery>");
		assertFalse(module.ok);
		assertTrue(module.var("P/CORE_RET_MESS").contains("jython"), module.log);
	}
}
