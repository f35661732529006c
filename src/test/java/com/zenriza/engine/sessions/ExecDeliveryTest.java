/*
 * Runs parent deliveries whose ExecDeliveryActionCodeI actions start child deliveries written to
 * temp files. Each test checks the folders the children create, the sub-session ids the parent
 * publishes, and how a child's failure reaches the parent. child writes the file and exec builds
 * the action that points to it. The tests cover in-memory and separate-process runs, copying the
 * parent context, and asynchronous runs with a limit on parallel runs and optional error
 * reporting.
 */
package com.zenriza.engine.sessions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zenriza.engine.Deliveries;

/** ExecDeliveryActionCodeI: child deliveries in this engine and in a child process. */
class ExecDeliveryTest {

	@TempDir
	Path dir;

	/** Writes a child delivery and returns its path. */
	private String child(String name, String actions) throws Exception {
		Path p = dir.resolve(name + ".deliv");
		Files.writeString(p, "<delivery name='" + name + "'>" + actions + "</delivery>");
		return p.toString();
	}

	/**
	 * Parameters come as name/value pairs, and an odd count makes the last element raw attribute
	 * text for the action tag. For example, exec("Run", f, "DIR", "x", "source='Rows'") adds
	 * source='Rows' to the tag and one DIR parameter. The loop test i + 1 < length keeps that
	 * trailing element from being read as a pair.
	 */
	private static String exec(String name, String file, String... params) {
		StringBuilder sb = new StringBuilder("<action name='" + name + "' class='ExecDeliveryActionCodeI'"
				+ (params.length % 2 == 1 ? " " + params[params.length - 1] : "") + ">"
				+ "<parameter name='DELIV_FILE_NAME'>" + file + "</parameter>");
		for (int i = 0; i + 1 < params.length; i += 2) {
			sb.append("<parameter name='" + params[i] + "'>" + params[i + 1] + "</parameter>");
		}
		return sb.append("</action>").toString();
	}

	/**
	 * A child action that makes the folder named by the child's own DIR, which the parent passes
	 * as an exec parameter.
	 */
	private static final String MKDIR = "<action name='M' class='MkDirActionCodeI'><parameter name='FILE_DIR'>${~/DIR}</parameter></action>";

	@Test
	void inMemoryChildGetsTheActionsVariables() throws Exception {
		// The child folder joins the passed DIR with the Other action's SUB, which only resolves
		// when the parent context is copied.
		String file = child("child", "<action name='M' class='MkDirActionCodeI'>"
				+ "<parameter name='FILE_DIR'>${~/DIR}/${Other/SUB}</parameter></action>");
		// BASE holds the temp folder path, so ${BASE}/a points inside it.
		Deliveries d = Deliveries.run("<delivery name='p'><variable name='BASE' value='" + dir + "'/>"
				+ "<action name='Other' class='EmptyActionCodeI'><parameter name='SUB'>x</parameter></action>"
				+ exec("Run", file, "DIR", "${BASE}/a", "DELIV_COPY_ALL_CONTEXT", "true")
				+ exec("Plain", file, "DIR", "${BASE}/b") + "</delivery>");
		assertTrue(d.ok, d.log);
		// ~/DIR reaches the child as child/DIR; another action's variable only with DELIV_COPY_ALL_CONTEXT
		assertTrue(dir.resolve("a/x").toFile().isDirectory());
		// Without DELIV_COPY_ALL_CONTEXT the placeholder stays unresolved, so a folder with that
		// literal name is created.
		assertTrue(dir.resolve("b/${Other/SUB}").toFile().isDirectory());
		assertNotNull(d.var("Run/CORE_SUB_SESSION_ID"));
		// Each child run gets its own sub-session id.
		assertFalse(d.var("Run/CORE_SUB_SESSION_ID").equals(d.var("Plain/CORE_SUB_SESSION_ID")));
	}

	@Test
	void childProcessRunsWithTheVariables() throws Exception {
		String file = child("child", MKDIR);
		// DELIV_MEMORY_MODE set to false runs the child in a separate process.
		Deliveries d = Deliveries.run("<delivery name='p'>"
				+ exec("Run", file, "DELIV_MEMORY_MODE", "false", "DIR", dir + "/proc") + "</delivery>");
		assertTrue(d.ok, d.log);
		assertTrue(dir.resolve("proc").toFile().isDirectory());
		String id = d.var("Run/CORE_SUB_SESSION_ID");
		assertNotNull(id);
		// The child's session file under sessions/ is expected to be gone once the run ends.
		assertFalse(new File("sessions/" + id + ".session").exists());
	}

	@Test
	void failingChildFailsTheParentWithItsMessage() throws Exception {
		String file = child("bad", "<action name='R' class='RaiseErrorActionCodeI'><parameter name='MESSAGE'>child broke</parameter></action>");
		Deliveries memory = Deliveries.run("<delivery name='p'>" + exec("Run", file) + "</delivery>");
		assertFalse(memory.ok);
		assertTrue(memory.var("Run/CORE_RET_MESS").contains("child broke"), memory.var("Run/CORE_RET_MESS"));
		Deliveries process = Deliveries.run("<delivery name='p'>" + exec("Run", file, "DELIV_MEMORY_MODE", "false") + "</delivery>");
		assertFalse(process.ok);
		// In process mode the message also carries the failing child action's name, as in "R :
		// child broke".
		assertTrue(process.var("Run/CORE_RET_MESS").contains("R : child broke"), process.var("Run/CORE_RET_MESS"));
	}

	@Test
	void asynchronousChildrenAreWaitedForAndThrottled() throws Exception {
		// A random database name keeps this test's H2 data apart from other tests.
		String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
		String file = child("child", "<action name='S' class='JSleepActionCodeI'><parameter name='SLEEP_DELAY'>300</parameter></action>" + MKDIR);
		long start = System.currentTimeMillis();
		// Rows yields three rows with X = 1, 2 and 3. source='Rows' runs Run once per row, and
		// :{X}: puts each row's value into DIR, which gives the folders r1, r2 and r3.
		Deliveries d = Deliveries.runOnH2(url, "<action name='Rows' class='JdbcActionCodeI'><parameter name='SQL_CONNECTION'>H2</parameter>"
				+ "<parameter name='SQL_ACTION_TYPE'>SELECT</parameter><code>select X from (values (1), (2), (3)) as T(X)</code></action>"
				+ exec("Run", file, "DELIV_ASYNCHRONE_EXECUTION", "true", "DELIV_MAX_PARALLEL_SESSIONS_NUMBER", "2",
						"DIR", dir + "/r:{X}:", "source='Rows'"));
		// Each child sleeps 300 ms. With at most two running at once, the three children need two
		// rounds, so at least 600 ms. The parent must also wait for all of them before runOnH2
		// returns.
		long elapsed = System.currentTimeMillis() - start;
		assertTrue(d.ok, d.log);
		for (int i = 1; i <= 3; i++) {
			assertTrue(dir.resolve("r" + i).toFile().isDirectory(), "r" + i);
		}
		// two at a time: the third child starts when one of the first two ends
		assertTrue(elapsed >= 600, "elapsed " + elapsed);

		String bad = child("bad", "<action name='R' class='RaiseErrorActionCodeI'/>");
		// By default a failing asynchronous child leaves the parent ok; with
		// DELIV_ASYNC_IGNORE_ERRORS set to false, the parent fails with a fixed message.
		Deliveries ignored = Deliveries.run("<delivery name='p'>" + exec("Run", bad, "DELIV_ASYNCHRONE_EXECUTION", "true") + "</delivery>");
		assertTrue(ignored.ok, ignored.log);
		Deliveries checked = Deliveries.run("<delivery name='p'>"
				+ exec("Run", bad, "DELIV_ASYNCHRONE_EXECUTION", "true", "DELIV_ASYNC_IGNORE_ERRORS", "false") + "</delivery>");
		assertFalse(checked.ok);
		assertEquals("A child session failed", checked.var("Run/CORE_RET_MESS"));
	}
}
