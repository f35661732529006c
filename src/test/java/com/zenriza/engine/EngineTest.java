/*
 * Runs small delivery texts through the engine with Deliveries and checks the session result, the
 * log and the variables the actions leave, read back as "Action/VARIABLE". Each test builds its
 * own delivery, so tests share only the per-test folder dir. The tests of
 * OperatingSystemActionCodeI pass "sh -c" as launcher and use commands such as head, tr and
 * /dev/zero, so they need such a shell.
 */
package com.zenriza.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class EngineTest {

	/**
	 * A new empty folder for each test, made and removed by JUnit.
	 */
	@TempDir
	Path dir;

	@Test
	void simpleActionsRunInOrder() throws Exception {
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ "<action name='E' class='EmptyActionCodeI'/>"
				+ "<action name='T' class='TestActionCodeI'/>"
				+ "<action name='C' class='com.zenriza.engine.actionCodes.DComActionCode'><code>x</code></action>"
				+ "<action name='S' class='JSleepActionCodeI'><parameter name='SLEEP_DELAY'>200</parameter></action>"
				+ "</delivery>");
		assertTrue(d.ok, d.log);
		// Order is checked in the log: the OK line of the first action must come before that of
		// the last.
		assertTrue(d.log.indexOf("Action E : OK") < d.log.indexOf("Action S : OK"));
	}

	@Test
	void raiseErrorFailsTheSessionWithItsMessage() throws Exception {
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ "<action name='R' class='RaiseErrorActionCodeI'><parameter name='MESSAGE'>boom ${X}</parameter></action>"
				+ "<action name='After' class='EmptyActionCodeI'/></delivery>", "X", "now");
		// The raised error fails the session; its message has ${X} replaced by the variable given
		// to run, and the later action never shows in the log.
		assertFalse(d.ok);
		assertEquals("boom now", d.var("R/CORE_RET_MESS"));
		assertFalse(d.log.contains("Action After"));
	}

	@Test
	void toleratedErrorLetsTheSessionGoOn() throws Exception {
		Deliveries d = Deliveries.run("<delivery name='d'>"
				+ "<action name='R' class='RaiseErrorActionCodeI' toleratedError='true'/>"
				+ "<action name='After' class='EmptyActionCodeI'/></delivery>");
		assertTrue(d.ok, d.log);
		assertTrue(d.log.contains("Action After : OK"));
	}

	@Test
	void actionWithoutCodeFailsUnlessAllowed() throws Exception {
		// DComActionCode with no code element fails the session.
		assertFalse(Deliveries.run("<delivery name='d'><action name='C' class='DComActionCode'/></delivery>").ok);
	}

	@Test
	void mkDirCreatesTheFolderAndFailsWithoutFileDir() throws Exception {
		File target = dir.resolve("a/b").toFile();
		Deliveries d = Deliveries.run("<delivery name='d'><variable name='DIR' value='" + dir + "'/>"
				+ "<action name='M' class='MkDirActionCodeI'><parameter name='FILE_DIR'>${DIR}/a/b</parameter></action></delivery>");
		assertTrue(d.ok, d.log);
		assertTrue(target.isDirectory());
		// The folder now exists, so with FILE_FAILS_ON_ERROR set a second creation of it fails the
		// session.
		Deliveries again = Deliveries.run("<delivery name='d'><action name='M' class='MkDirActionCodeI'>"
				+ "<parameter name='FILE_DIR'>" + target + "</parameter><parameter name='FILE_FAILS_ON_ERROR'>true</parameter></action></delivery>");
		assertFalse(again.ok);
		Deliveries none = Deliveries.run("<delivery name='d'><action name='M' class='MkDirActionCodeI'/></delivery>");
		assertFalse(none.ok);
		assertEquals("FILE_DIR is not set", none.var("M/CORE_RET_MESS"));
	}

	@Test
	void operatingSystemCommandOutputAndExitCode() throws Exception {
		Deliveries d = Deliveries.run("<delivery name='d'><action name='O' class='OperatingSystemActionCodeI'>"
				+ "<parameter name='OS_WORKING_DIR'>" + dir + "</parameter><code>echo hello</code></action>"
				+ "<action name='Bad' class='OperatingSystemActionCodeI'><parameter name='OS_SHELL_LAUNCHER'>sh -c</parameter><code>exit 3</code></action></delivery>");
		// The session fails because Bad exits with 3, yet both actions keep their variables: O's
		// output and code 0, Bad's code 3 and no error output.
		assertFalse(d.ok);
		assertEquals("hello", d.var("O/OS_RET_MESS").trim());
		assertEquals("0", d.var("O/OS_RET_CODE"));
		assertEquals("3", d.var("Bad/OS_RET_CODE"));
		assertNull(d.var("Bad/OS_ERR_MESS"));
	}

	@Test
	@Timeout(30)
	void outputLargerThanThePipeDoesNotBlockTheCommand() throws Exception {
		Deliveries d = Deliveries.run("<delivery name='d'><action name='O' class='OperatingSystemActionCodeI'>"
				+ "<parameter name='OS_SHELL_LAUNCHER'>sh -c</parameter><parameter name='OS_STANDARD_INPUT_LIMIT_SIZE'>10</parameter>"
				+ "<code>head -c 200000 /dev/zero | tr '\\000' x</code></action></delivery>");
		assertTrue(d.ok, d.log);
		assertEquals("xxxxxxxxxx", d.var("O/OS_RET_MESS"));
	}

	@Test
	void startDeliveryRunsAFileWithVariables() throws Exception {
		Path file = dir.resolve("x.deliv");
		Files.writeString(file, "<delivery name='x'><action name='M' class='MkDirActionCodeI'>"
				+ "<parameter name='FILE_DIR'>${~/OUT}</parameter></action></delivery>");
		// StartDelivery.run takes command-line arguments; -var sets ~/OUT, used by the file, and a
		// missing file makes it return false.
		assertTrue(StartDelivery.run(new String[] { "-file", file.toString(), "-var", "~/OUT", dir.resolve("o").toString() }));
		assertTrue(dir.resolve("o").toFile().isDirectory());
		assertFalse(StartDelivery.run(new String[] { "-file", dir.resolve("missing.deliv").toString() }));
	}

	@Test
	void successfulExitCodesWithCommaAndSpace() throws Exception {
		Deliveries d = Deliveries.run("<delivery name='d'><action name='O' class='OperatingSystemActionCodeI'>"
				+ "<parameter name='OS_SHELL_LAUNCHER'>sh -c</parameter><parameter name='OS_SUCCESSFUL_EXIT_CODE'>0, 3</parameter><code>exit 3</code></action></delivery>");
		// "0, 3" lists two successful codes, comma and space between, so exit 3 is OK and still
		// stored.
		assertTrue(d.ok, d.log);
		assertEquals("3", d.var("O/OS_RET_CODE"));
	}
}
