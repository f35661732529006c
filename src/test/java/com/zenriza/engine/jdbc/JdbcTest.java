/*
 * Runs the JDBC action codes, sqlToParameters and MkDir's file-table recording as deliveries on an
 * in-memory H2 database, then reads the database back to check the results. jdbc builds a
 * JdbcActionCodeI action on the connection named H2, run hands the delivery body and this test's
 * URL to Deliveries.runOnH2, and rows queries the same database afterwards. Several tests also
 * count open H2 sessions to check that the actions closed their connections.
 */
package com.zenriza.engine.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.zenriza.engine.Deliveries;

/** JdbcActionCodeI, sqlToParameters and MkDir's file table on an embedded H2 database. */
class JdbcTest {

	@TempDir
	Path dir;

	/**
	 * JUnit makes a new instance per test method, so each test gets a fresh database under a
	 * random name; DB_CLOSE_DELAY=-1 keeps it alive after the delivery's connections close so rows
	 * can still read it.
	 */
	private final String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";

	private Deliveries run(String actions) throws Exception {
		return Deliveries.runOnH2(url, actions);
	}

	/**
	 * params are name/value pairs; an odd count makes the last element raw attribute text for the
	 * action tag, such as "source='Read'" or "toleratedError='true'".
	 */
	private static String jdbc(String name, String type, String code, String... params) {
		StringBuilder sb = new StringBuilder("<action name='" + name + "' class='JdbcActionCodeI'"
				+ (params.length % 2 == 1 ? " " + params[params.length - 1] : "") + ">"
				+ "<parameter name='SQL_CONNECTION'>H2</parameter><parameter name='SQL_ACTION_TYPE'>" + type + "</parameter>");
		// i + 1 < length stops before that trailing attribute.
		for (int i = 0; i + 1 < params.length; i += 2) {
			sb.append("<parameter name='" + params[i] + "'>" + params[i + 1] + "</parameter>");
		}
		// CDATA lets SQL carry quotes, < and & without escaping.
		return sb.append("<code><![CDATA[" + code + "]]></code></action>").toString();
	}

	private List<String> rows(String sql) throws Exception {
		return Deliveries.rows(url, sql);
	}

	@Test
	void readmeExampleCopiesRowsAndCountsThem() throws Exception {
		// The example delivery is read relative to the working directory, so the test runs from
		// the project root.
		Deliveries d = Deliveries.run(Files.readString(Path.of("examples/jdbc.deliv")));
		assertTrue(d.ok, d.log);
		assertEquals("3", d.var("Copy/SQL_NB_ROWS"));
		assertEquals("3", d.var("Count/NB_COPIED"));
	}

	@Test
	void ddlScriptRunsEachStatementOutsideCommentsAndQuotes() throws Exception {
		Deliveries d = run(jdbc("Script", "DDL_DML", "create table T (ID int, NAME varchar(20)); -- a comment; still one\n"
				+ "insert into T values (1, 'a;b'), (2, 'c');\n/* not ; a separator */ update T set NAME = 'd' where ID = 2\n-- end",
				"SQL_MULTI_QUERYS", "true", "SQL_ACTION_TYPE_STAT", "UPD")
				+ jdbc("One", "DDL_DML", "insert into T values (3, 'e')", "SQL_DISABLE_NB_ROWS_STATISTIC", "true"));
		assertTrue(d.ok, d.log);
		assertEquals("3", d.var("Script/SQL_NB_ROWS"));
		assertEquals("3", d.var("Script/SQL_STAT_UPD"));
		// SQL_DISABLE_NB_ROWS_STATISTIC leaves SQL_NB_ROWS unpublished.
		assertEquals(null, d.var("One/SQL_NB_ROWS"));
		assertEquals(List.of("1|a;b", "2|d", "3|e"), rows("select ID, NAME from T order by ID"));
	}

	@Test
	void selectFeedsInsertAndDdlTargetsRowByRow() throws Exception {
		// Write and Log name Read as source, so each gets one call per selected row; with
		// SQL_BATCH_SIZE 2, Write's 3 rows go as a batch of 2 and one of 1. :{~/TAG}: resolves to
		// Write's own TAG parameter, "copied". The STMT column gives row 1 a bare comment and rows
		// 2 and 3 an insert into L.
		Deliveries d = run(jdbc("Create", "DDL_DML", "create table S (ID int, NAME varchar(20), D date, AMOUNT decimal(8,2));"
				+ "create table U (ID bigint, NAME varchar(20), D date, AMOUNT varchar(10), TAG varchar(10));"
				+ "create table L (ID int);"
				+ "insert into S values (1, 'a', date '2024-01-31', 1.50), (2, null, null, null), (3, 'c', date '2020-02-29', 3)",
				"SQL_MULTI_QUERYS", "true")
				+ jdbc("Read", "SELECT", "select ID, NAME, D, AMOUNT, case when ID = 1 then '-- none' "
						+ "else 'insert into L values (' || ID || ')' end as STMT from S order by ID", "SQL_FETCH_SIZE", "2")
				+ jdbc("Write", "INSERT", "insert into U values (:{ID}:, :{NAME}:, :{D}:, :{AMOUNT}:, :{~/TAG}:)",
						"SQL_BATCH_SIZE", "2", "TAG", "copied", "source='Read'")
				+ jdbc("Log", "DDL_DML", ":{STMT}:", "source='Read'"));
		assertTrue(d.ok, d.log);
		assertEquals("3", d.var("Write/SQL_NB_ROWS"));
		assertEquals("2", d.var("Log/SQL_NB_ROWS"));
		// AMOUNT is stored as text in U: decimal(8,2) values arrive with two decimals, 1.50 and
		// 3.00, and SQL nulls stay null in every column.
		assertEquals(List.of("1|a|2024-01-31|1.50|copied", "2|null|null|null|copied", "3|c|2020-02-29|3.00|copied"),
				rows("select * from U order by ID"));
		// The comment-only statement for ID 1 inserts nothing, so L gets 2 and 3 and Log counts 2
		// rows.
		assertEquals(List.of("2", "3"), rows("select ID from L order by ID"));
		// The one remaining session is the one running this count, so the delivery closed all of
		// its connections.
		assertEquals(List.of("1"), rows("select count(*) from information_schema.sessions"), "connections left open");

		// Read fails on a missing table; the check is that the error shows in the bound Write
		// action's CORE_RET_MESS.
		Deliveries bad = run(jdbc("Read", "SELECT", "select ID from NOPE")
				+ jdbc("Write", "INSERT", "insert into U (ID) values (:{ID}:)", "source='Read'"));
		assertFalse(bad.ok);
		assertTrue(bad.var("Write/CORE_RET_MESS").startsWith("Table \"NOPE\" not found"), bad.log);
	}

	@Test
	void sqlToParametersPublishesFirstValues() throws Exception {
		// ~/ names are published under the action's name (P/NB), a name without it as a plain
		// variable (FIRST). Each parameter takes the first value of its query: FIRST is 'a' for ID
		// 1, and DAY formats 2024-03-05 as 05/03/2024.
		String ok = "<action name='P' class='sqlToParameters'><parameter name='SQL_CONNECTION'>H2</parameter><code><![CDATA["
				+ "<sqlToParameters><parameter name='~/NB' type='Integer'>select count(*) from T</parameter>"
				+ "<parameter name='FIRST' type='String'>select NAME from T order by ID</parameter>"
				+ "<parameter name='~/DAY' type='String' dateTimeFormat='dd/MM/yyyy'>select D from T where ID = 1</parameter>"
				+ "<parameter name='~/OK' type='Boolean'>select ID = 2 from T where ID = 2</parameter>"
				+ "<parameter name='~/NONE' type='String' failsIfNoRecord='false' defaultValue='none'>select NAME from T where ID = 9</parameter>"
				+ "</sqlToParameters>]]></code></action>";
		// Q copies P without failsIfNoRecord, so its empty NONE query fails Q and the delivery,
		// while P's values stay published.
		Deliveries d = run(jdbc("Create", "DDL_DML", "create table T (ID int, NAME varchar(20), D date);"
				+ "insert into T values (1, 'a', date '2024-03-05'), (2, 'b', null)", "SQL_MULTI_QUERYS", "true") + ok
				+ ok.replace("name='P'", "name='Q'").replace(" failsIfNoRecord='false'", ""));
		assertFalse(d.ok);
		assertEquals("2", d.var("P/NB"));
		assertEquals("a", d.var("FIRST"));
		assertEquals("05/03/2024", d.var("P/DAY"));
		assertEquals("true", d.var("P/OK"));
		assertEquals("none", d.var("P/NONE"));
		assertEquals("The query returned no row", d.var("Q/CORE_RET_MESS"));
	}

	@Test
	void transactionsAreSharedByNameAndToleratedErrorsKeepThem() throws Exception {
		// A and B share transaction TX, so B's commit also commits A's row 1. Open's row 3 is
		// never committed. C, Bad and D name no transaction; Bad's error is tolerated and D's
		// commit still keeps row 4 with 5.
		Deliveries d = run(jdbc("Create", "DDL_DML", "create table T (ID int)")
				+ jdbc("A", "DDL_DML", "insert into T values (1)", "SQL_TRANSACTION_TYPE", "NOCOMMIT", "SQL_TRANSACTION_NAME", "TX")
				+ jdbc("B", "DDL_DML", "insert into T values (2)", "SQL_TRANSACTION_TYPE", "COMMIT", "SQL_TRANSACTION_NAME", "TX")
				+ jdbc("Open", "DDL_DML", "insert into T values (3)", "SQL_TRANSACTION_TYPE", "NOCOMMIT", "SQL_TRANSACTION_NAME", "OPEN")
				+ jdbc("C", "DDL_DML", "insert into T values (4)", "SQL_TRANSACTION_TYPE", "NOCOMMIT")
				+ jdbc("Bad", "DDL_DML", "insert into NOPE values (1)", "SQL_TRANSACTION_TYPE", "NOCOMMIT", "toleratedError='true'")
				+ jdbc("D", "DDL_DML", "insert into T values (5)", "SQL_TRANSACTION_TYPE", "COMMIT"));
		assertTrue(d.ok, d.log);
		assertTrue(d.var("Bad/CORE_RET_MESS").contains("NOPE"), d.var("Bad/CORE_RET_MESS"));
		assertEquals(List.of("1", "2", "4", "5"), rows("select ID from T order by ID"));
		// Even Open's uncommitted connection is closed by the end of the delivery.
		assertEquals(List.of("1"), rows("select count(*) from information_schema.sessions"), "connections left open");

		// Without toleratedError, Bad fails the delivery, and neither E's row 6 nor F's row 7
		// remains.
		Deliveries failed = run(jdbc("E", "DDL_DML", "insert into T values (6)", "SQL_TRANSACTION_TYPE", "NOCOMMIT")
				+ jdbc("Bad", "DDL_DML", "insert into NOPE values (1)", "SQL_TRANSACTION_TYPE", "NOCOMMIT")
				+ jdbc("F", "DDL_DML", "insert into T values (7)", "SQL_TRANSACTION_TYPE", "COMMIT"));
		assertFalse(failed.ok);
		assertTrue(failed.var("Bad/CORE_RET_MESS").startsWith("SQL error : Table \"NOPE\" not found"),
				failed.var("Bad/CORE_RET_MESS"));
		assertEquals(List.of("1", "2", "4", "5"), rows("select ID from T order by ID"));
	}

	@Test
	void selectWaitsForDataUntilTheTimeout() throws Exception {
		// Count's wait query already returns 2, the expected count, so its wait fires at once.
		// Rows sees 1 row with ID > 1, fewer than 2, and polls every 50 ms until the 300 ms
		// timeout, which fails the delivery and publishes no fired flag.
		Deliveries d = run(jdbc("Create", "DDL_DML", "create table W (ID int); insert into W values (1), (2)", "SQL_MULTI_QUERYS", "true")
				+ jdbc("Count", "SELECT", "select ID from W", "SQL_WAIT_DATA", "true", "SQL_WAIT_COUNT_SELECT",
						"select count(*) from W", "SQL_WAIT_NB_ROWS", "2")
				+ jdbc("Rows", "SELECT", "select ID from W where ID > 1", "SQL_WAIT_DATA", "true", "SQL_WAIT_POLL_INTERVAL",
						"50", "SQL_WAIT_TIMEOUT", "300", "SQL_WAIT_NB_ROWS", "2"));
		assertFalse(d.ok);
		assertEquals("true", d.var("Count/SQL_WAIT_DATA_FIRED"));
		assertEquals(null, d.var("Rows/SQL_WAIT_DATA_FIRED"));
		assertTrue(d.log.contains("SQL_WAIT_TIMEOUT reached without the expected data"), d.log);
	}

	@Test
	@Timeout(30)
	void selectExposesOneResultSetPerNamedObject() throws Exception {
		// Format arguments are the action name, then the named object; AFTER makes each reader
		// wait until RS2 is ready before reading.
		String reader = "<action name='%s' class='com.zenriza.engine.jdbc.NamedObjectReader'>"
				+ "<parameter name='NAMED_OBJECT'>%s</parameter><parameter name='AFTER'>RS2</parameter></action>";
		// Src declares two named result sets over the same select; R1 marks RS1 ready and waits
		// for RS2, R2 marks RS2 ready, so both result sets are open at once and each reader counts
		// all 3 rows. The timeout ends the test if the readers block.
		Deliveries d = run(jdbc("Create", "DDL_DML", "create table N (ID int); insert into N values (1), (2), (3)", "SQL_MULTI_QUERYS", "true")
				+ "<parallel>" + jdbc("Src", "SELECT", "select ID from N", "SQL_DECLARE_NAMED_OBJECTS", "RS1; RS2")
				+ String.format(reader, "R1", "RS1") + String.format(reader, "R2", "RS2") + "</parallel>");
		assertTrue(d.ok, d.log);
		assertEquals("3", d.var("R1/NB"));
		assertEquals("3", d.var("R2/NB"));
	}

	@Test
	void mkDirRecordsTheDirectoryInTheFileTable() throws Exception {
		File target = dir.resolve("made").toFile();
		// With SQL_CONNECTION set, MkDir also writes a row for the folder it made.
		Deliveries d = run("<action name='M' class='MkDirActionCodeI'><parameter name='FILE_DIR'>" + target
				+ "</parameter><parameter name='SQL_CONNECTION'>H2</parameter></action>");
		assertTrue(d.ok, d.log);
		// The row holds the action name, MakeDir, the canonical path, iteration 1 and the
		// directory flag.
		assertEquals(List.of("M|MakeDir|" + target.getCanonicalPath() + "|1|true"),
				rows("select ACT_NAME, FILE_OPERATION, FILE_DIR, ACT_ITER, FILE_IS_DIRECTORY from IND_SESSION_FILE_OP_LST"));
		assertEquals(List.of("1"), rows("select count(*) from information_schema.sessions"), "connections left open");
	}
}
