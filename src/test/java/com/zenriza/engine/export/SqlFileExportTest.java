/*
 * Exercises the SQL-to-file export action classes against an in-memory H2 database that table()
 * fills before each test. Each test builds action XML with export(), runs it through Deliveries,
 * and reads the output back from the temporary folder with read() or gunzip(). Assertions compare
 * whole files character for character and check the variables the actions publish, such as
 * SQL_NB_ROWS, SQL_EXP_NB_FILES and OUT_FILE_SIZE. Several tests put more than one action in a
 * single run, so that a later action appends to files an earlier one wrote.
 */
package com.zenriza.engine.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.zenriza.engine.Deliveries;

/** SqlFileExportActionCodeI and SqlFileExportActionCodePipeI on an embedded H2 database. */
class SqlFileExportTest {

	@TempDir
	Path dir;

	/**
	 * A random database name per test instance keeps tests apart. DB_CLOSE_DELAY=-1 keeps the
	 * in-memory database alive after table() closes its connection, so the later run still sees
	 * table P.
	 */
	private final String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";

	/**
	 * The ordering fixes the row order P1, P2, P3 that every expected file depends on.
	 */
	private static final String QUERY = "select CODE, NAME, PRICE, ADDED, OK from P order by CODE";

	@BeforeEach
	void table() throws Exception {
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
			st.execute("create table P (CODE varchar(4), NAME varchar(12), PRICE decimal(7,2), ADDED date, OK boolean)");
			// P1 holds embedded double quotes and a value with a decimal part, P2 holds a
			// non-ASCII character, and P3 is null in every column but CODE. Together they exercise
			// quoting, encoding and null handling.
			st.execute("insert into P values ('P1', 'Tea \"green\"', 1234.5, date '2024-01-15', true),"
					+ " ('P2', 'Café', 12, date '2024-02-01', false), ('P3', null, null, null, null)");
		}
	}

	private Deliveries run(String actions) throws Exception {
		return Deliveries.runOnH2(url, actions);
	}

	/** An export action on H2; params are name, value pairs, "code" gives the query (QUERY by default). */
	private static String export(String name, String cls, String... params) {
		// Every action gets SQL_CONNECTION H2. The test that needs its own connection removes this
		// parameter afterwards with replace().
		StringBuilder sb = new StringBuilder("<action name='" + name + "' class='" + cls + "'>"
				+ "<parameter name='SQL_CONNECTION'>H2</parameter>");
		String code = QUERY;
		// Parameters are read in name, value pairs, so an odd count makes params[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			if (params[i].equals("code")) {
				code = params[i + 1];
			} else {
				// Values go into the XML unescaped, so callers write "<" in queries as "&lt;"
				// themselves.
				sb.append("<parameter name='" + params[i] + "'>" + params[i + 1] + "</parameter>");
			}
		}
		// The last "code" pair wins. Without one, QUERY is used, and an empty string gives an
		// empty code element.
		return sb.append("<code>" + code + "</code></action>").toString();
	}

	private String p(String name) {
		return dir.resolve(name).toString();
	}

	private String read(String name) throws Exception {
		return Files.readString(dir.resolve(name), StandardCharsets.UTF_8);
	}

	/**
	 * Split or zipped outputs are gzip streams, which are decompressed and decoded as UTF-8 before
	 * comparison.
	 */
	private String gunzip(String name) throws Exception {
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(p(name)))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void readmeExampleWritesTheDelimitedAndTheFixedFile() throws Exception {
		// The example delivery is read relative to the working directory and writes to
		// target/export-demo, not to the temporary folder. Its data differs from table P.
		Deliveries d = Deliveries.run(Files.readString(Path.of("examples/export.deliv")));
		assertTrue(d.ok, d.log);
		assertEquals("CODE;NAME;PRICE;ADDED\n\"P1\";\"Tea; green\";3.5;2024-01-15\n\"P2\";\"Coffee\";12;2024-02-01\n"
				+ "\"P3\";\"Cocoa\";;\n", Files.readString(Path.of("target/export-demo/product.csv")));
		// Each fixed row is 31 characters: code 4, name 12, price 7 with leading zeros, and date
		// 8. Null price and date become zeros and spaces.
		assertEquals("P1  Tea; green  0003.5020240115\nP2  Coffee      0012.0020240201\nP3  Cocoa       0000000        \n",
				Files.readString(Path.of("target/export-demo/product.txt")));
	}

	@Test
	void delimitedExportWritesHeaderDelimitersFormatsAndEncoding() throws Exception {
		// "\\t" and "\\r\\n" reach the action as backslash escape text. The output shows a real
		// tab and CRLF, so the action turns the escapes into characters.
		Deliveries d = run(export("E", "SqlFileExportActionCodeI", "SQL_EXP_FILENAME", p("p.csv"), "SQL_EXP_FIELD_SEP", "\\t",
				"SQL_EXP_ROW_SEP", "\\r\\n", "SQL_EXP_STRING_DELIMITER", "\"", "SQL_EXP_GENERATE_HEADER", "true",
				"SQL_EXP_FILE_ENCODING", "ISO-8859-1", "SQL_EXP_SHORT_DATE_FORMAT", "dd/MM/yyyy",
				"SQL_EXP_NUMERIC_SEPARATOR_CHAR", ",", "SQL_EXP_USE_NUMERIC_GROUPING_CHAR", "true",
				"SQL_EXP_NUMERIC_GROUPING_CHAR", ".", "SQL_EXP_NUMERIC_FORMAT", "#,##0.00", "SQL_EXP_NULL_VALUE_REPLACEMENT",
				"NULL", "SQL_EXP_BOOLEAN_AS_NUMERIC", "false", "SQL_EXP_ADD_RECORD_NUMBER", "true"));
		assertTrue(d.ok, d.log);
		// Record numbers lead each row, with 0 for the header. The quote inside a value is
		// doubled. 1234.5 under "#,##0.00" with "." grouping and "," decimals becomes 1.234,50.
		// Nulls become NULL unquoted, while CODE stays quoted. No separator follows the last row.
		String expected = "0\tCODE\tNAME\tPRICE\tADDED\tOK\r\n1\t\"P1\"\t\"Tea \"\"green\"\"\"\t1.234,50\t15/01/2024\ttrue\r\n"
				+ "2\t\"P2\"\t\"Café\"\t12,00\t01/02/2024\tfalse\r\n3\t\"P3\"\tNULL\tNULL\tNULL\tNULL";
		// The file is decoded as ISO-8859-1 to match SQL_EXP_FILE_ENCODING, so "é" is a single
		// byte.
		assertEquals(expected, new String(Files.readAllBytes(dir.resolve("p.csv")), StandardCharsets.ISO_8859_1));
		assertEquals("3", d.var("E/SQL_NB_ROWS"));
		assertEquals("1", d.var("E/SQL_EXP_NB_FILES"));
		// In ISO-8859-1 every character here is one byte, so the character count of the expected
		// text equals the file size.
		assertEquals(String.valueOf(expected.length()), d.var("E/OUT_FILE_SIZE"));
	}

	@Test
	void fixedExportPadsEachColumnToItsWidth() throws Exception {
		Deliveries d = run(export("F", "SqlFileExportActionCodeI", "SQL_EXP_FILENAME", p("p.txt"), "SQL_EXP_FILE_FORMAT", "fixed",
				"SQL_EXP_ROW_SEP", "\\n", "SQL_EXP_STRING_PAD_CHAR", "_", "SQL_EXP_NUMERIC_PAD_CHAR", "0",
				"SQL_EXP_SHORT_DATE_FORMAT", "yyyyMMdd", "SQL_EXP_ADD_RECORD_NUMBER", "true", "SQL_EXP_ROW_SEP_ON_LAST_ROW", "true"));
		assertTrue(d.ok, d.log);
		// Each row has 10 zero-padded record digits, code 4, name 12 padded with "_", price 7
		// padded with "0", date 8, and a boolean flag 1 or 0. That makes 42 characters. For P3,
		// name, date and flag are all "_" and the price is all zeros.
		assertEquals("0000000001P1__Tea \"green\"_01234.520240115" + "1\n"
				+ "0000000002P2__Café________000001220240201" + "0\n"
				+ "0000000003P3______________0000000_________\n", read("p.txt"));
		assertEquals("3", d.var("F/SQL_NB_ROWS"));
		// This is three rows of 42 characters plus three "\n" separators, because
		// SQL_EXP_ROW_SEP_ON_LAST_ROW is true.
		assertEquals(String.valueOf(3 * 42 + 3), d.var("F/OUT_FILE_SIZE"));
	}

	@Test
	void pipeExporterWritesDelimitedAndGzippedFixedFiles() throws Exception {
		// The three actions write in order, so PipeAppend's single row is added to the pipe.csv
		// that Pipe has just written.
		Deliveries d = run(export("Pipe", "SqlFileExportActionCodePipeI", "SQL_EXP_FILENAME", p("pipe.csv"),
				"SQL_EXP_ROW_SEP", "|", "SQL_EXP_STRING_DELIMITER", "'", "SQL_EXP_GENERATE_HEADER", "true",
				"SQL_EXP_DATE_FORMAT", "yyyy-MM-dd")
				+ export("PipeFixed", "SqlFileExportActionCodePipeI", "SQL_EXP_FILENAME", p("pipe.txt.gz"), "SQL_EXP_ROW_SEP", "|",
						"SQL_EXP_FILE_FORMAT", "fixed", "SQL_EXP_FILE_ZIP_MODE", "gzip", "SQL_EXP_DATE_FORMAT", "yyyyMMdd")
				+ export("PipeAppend", "SqlFileExportActionCodePipeI", "SQL_EXP_FILENAME", p("pipe.csv"), "SQL_EXP_ROW_SEP", "|",
						"SQL_EXP_FILE_APPEND", "true", "SQL_EXP_NUMERIC_SEPARATOR_CHAR", ",", "code",
						"select CODE, PRICE from P where CODE = 'P1'"));
		assertTrue(d.ok, d.log);
		// By default the field separator is ";" and booleans become 1 or 0. A null string becomes
		// an empty delimited '' while null numbers and dates stay empty. The appended part is
		// separated by one "|", has no header, and uses "," as the decimal separator.
		assertEquals("CODE;NAME;PRICE;ADDED;OK|'P1';'Tea \"green\"';1234.5;2024-01-15;1|'P2';'Café';12;2024-02-01;0|'P3';'';;;"
				+ "|P1;1234,5",
				read("pipe.csv"));
		// Each fixed row is 32 characters: code 4, name 13, price 6 right-aligned with spaces,
		// date 8 and flag 1. P3 is "P3" followed by 30 spaces. Rows are joined by "|" with none at
		// the end.
		assertEquals("P1  Tea \"green\"  1234.5202401151|P2  Café" + " ".repeat(13) + "12202402010|P3" + " ".repeat(30),
				gunzip("pipe.txt.gz"));
		assertEquals("3", d.var("Pipe/SQL_NB_ROWS"));
		assertEquals("1", d.var("PipeFixed/SQL_EXP_NB_FILES"));
	}

	@Test
	@Timeout(30)
	void sizeSplitNamesEachFileOnceAndLeavesNoEmptyOne() throws Exception {
		String codes = "select CODE from P order by CODE";
		// With a 2-character limit, each row ("P1" plus "\n") fills a file. Files are named by
		// appending 001, 002… to the whole file name, and each split file is gzipped on its own.
		Deliveries d = run(export("Split", "SqlFileExportActionCodeI", "SQL_EXP_FILENAME", p("s.csv"), "code", codes,
				"SQL_EXP_MAX_FILE_SIZE", "2", "SQL_EXP_ROW_SEP", "\\n", "SQL_EXP_ROW_SEP_ON_LAST_ROW", "true",
				"SQL_EXP_FILE_ZIP_MODE", "gzip")
				+ export("Big", "SqlFileExportActionCodeI", "SQL_EXP_FILENAME", p("b.csv"), "code", codes,
						"SQL_EXP_MAX_FILE_SIZE", "1K", "SQL_EXP_ROW_SEP", "\\n"));
		assertTrue(d.ok, d.log);
		assertEquals("P1\n", gunzip("s.csv001"));
		assertEquals("P2\n", gunzip("s.csv002"));
		assertEquals("P3\n", gunzip("s.csv003"));
		// The third row closes the last file, and no empty fourth file is opened after it.
		assertFalse(Files.exists(dir.resolve("s.csv004")));
		// Once a size limit is set, only numbered files exist, never the plain name.
		assertFalse(Files.exists(dir.resolve("s.csv")));
		assertEquals("3", d.var("Split/SQL_EXP_NB_FILES"));
		assertEquals("3", d.var("Split/SQL_NB_ROWS"));
		// A "1K" limit is never reached, but the single output still carries the 001 suffix.
		assertEquals("P1\nP2\nP3", read("b.csv001"));
		assertEquals("1", d.var("Big/SQL_EXP_NB_FILES"));

		// The reader and the exporter run in parallel. The exporter hands each split file to the
		// statement named OUT instead of writing it to disk, and the file names are reported
		// without their folder.
		Deliveries rows = run("<parallel><action name='Files' class='com.zenriza.engine.export.ExportedFilesReader'>"
				+ "<parameter name='NAMED_OBJECT'>OUT</parameter></action>"
				+ export("Out", "SqlFileExportActionCodeI", "SQL_EXP_FILENAME", p("o.csv"), "code", codes,
						"SQL_EXP_MAX_FILE_SIZE", "2", "SQL_EXP_ROW_SEP", "\\n", "OUT_NAMED_RESULTSET", "OUT") + "</parallel>");
		assertTrue(rows.ok, rows.log);
		assertEquals("1:o.csv001:P1|2:o.csv002:P2|3:o.csv003:P3|", rows.var("Files/FILES"));
		assertFalse(Files.exists(dir.resolve("o.csv001")));
	}

	@Test
	@Timeout(30)
	void pipeSizeLimitStartsANewFileAtEachSplit() throws Exception {
		// The split falls only after the limit is passed: "P1|" is 3 characters and under 4, but
		// "P2|" raises the total to 6, so P3 starts a second file.
		Deliveries d = run(export("Split", "SqlFileExportActionCodePipeI", "SQL_EXP_FILENAME", p("s.csv"), "code",
				"select CODE from P order by CODE", "SQL_EXP_MAX_FILE_SIZE", "4", "SQL_EXP_ROW_SEP", "|",
				"SQL_EXP_ROW_SEP_ON_LAST_ROW", "true"));
		assertTrue(d.ok, d.log);
		assertEquals("P1|P2|", read("s.csv001"));
		assertEquals("P3|", read("s.csv002"));
		assertEquals("2", d.var("Split/SQL_EXP_NB_FILES"));
	}

	@Test
	@Timeout(30)
	void pipeAppendedSplitFilesStartWithARowSeparatorOnlyWhenTheyExisted() throws Exception {
		// The template is formatted twice, producing S1 with CODE < 'P3' (rows P1, P2) and S2 with
		// CODE < 'P4' (rows P1, P2, P3). With a limit of 2, each row lands in its own numbered
		// file.
		String split = export("S%d", "SqlFileExportActionCodePipeI", "SQL_EXP_FILENAME", p("s.csv"), "code",
				"select CODE from P where CODE &lt; '%s' order by CODE", "SQL_EXP_FILE_APPEND", "true",
				"SQL_EXP_MAX_FILE_SIZE", "2", "SQL_EXP_ROW_SEP", "|");
		Deliveries d = run(String.format(split + split, 1, "P3", 2, "P4"));
		assertTrue(d.ok, d.log);
		// s.csv002 existed from S1, so S2 adds one "|" before its row. s.csv003 is new, so it
		// starts with no separator.
		assertEquals("P2|P2", read("s.csv002"));
		assertEquals("P3", read("s.csv003"));
	}

	@Test
	@Timeout(30)
	void pipeSplitFallsAfterTheEncodedBytesOfAPart() throws Exception {
		// Every row exceeds the 6-character limit, so each lands in its own file. "P2;Café" is 7
		// characters but 8 bytes in UTF-8.
		Deliveries d = run(export("Split", "SqlFileExportActionCodePipeI", "SQL_EXP_FILENAME", p("s.csv"), "code",
				"select CODE, NAME from P order by CODE", "SQL_EXP_MAX_FILE_SIZE", "6", "SQL_EXP_ROW_SEP", "|",
				"SQL_EXP_FILE_ENCODING", "UTF-8"));
		assertTrue(d.ok, d.log);
		assertEquals("P1;Tea \"green\"", read("s.csv001"));
		assertEquals("P2;Café", read("s.csv002"));
		assertEquals("P3;", read("s.csv003"));
	}

	private static final String DRAFT_PIPE = "com.zenriza.engine.actionCodes.file.temp.CopyOfSqlFileExportActionCodePipeI";

	@Test
	@Timeout(30)
	void draftPipeSplitsAtEachOffsetInOrder() throws Exception {
		// At a limit of 2, each row fills a file. Without SQL_EXP_ROW_SEP_ON_LAST_ROW, no "|" ends
		// any file.
		Deliveries d = run(export("Split", DRAFT_PIPE, "SQL_EXP_FILENAME", p("s.csv"), "code",
				"select CODE from P order by CODE", "SQL_EXP_MAX_FILE_SIZE", "2", "SQL_EXP_ROW_SEP", "|"));
		assertTrue(d.ok, d.log);
		assertEquals("P1", read("s.csv001"));
		assertEquals("P2", read("s.csv002"));
		assertEquals("P3", read("s.csv003"));
		assertEquals("3", d.var("Split/SQL_EXP_NB_FILES"));

		Deliveries utf8 = run(export("Utf8", DRAFT_PIPE, "SQL_EXP_FILENAME", p("u.csv"), "code",
				"select CODE, NAME from P order by CODE", "SQL_EXP_MAX_FILE_SIZE", "6", "SQL_EXP_ROW_SEP", "|",
				"SQL_EXP_FILE_ENCODING", "UTF-8"));
		assertTrue(utf8.ok, utf8.log);
		assertEquals("P2;Café", read("u.csv002"));

		// With the last-row separator on, the final file ends in "|", and no empty l.csv004
		// follows it.
		Deliveries last = run(export("Last", DRAFT_PIPE, "SQL_EXP_FILENAME", p("l.csv"), "code",
				"select CODE from P order by CODE", "SQL_EXP_MAX_FILE_SIZE", "2", "SQL_EXP_ROW_SEP", "|",
				"SQL_EXP_ROW_SEP_ON_LAST_ROW", "true"));
		assertTrue(last.ok, last.log);
		assertEquals("P3|", read("l.csv003"));
		assertFalse(Files.exists(dir.resolve("l.csv004")));
	}

	@Test
	@Timeout(30)
	void draftPipeAppendsAfterOneRowSeparator() throws Exception {
		// The existing file ends without a separator, so exactly one "|" must appear between "P0"
		// and the appended "P1".
		Files.writeString(dir.resolve("a.csv"), "P0");
		String split = export("S%d", DRAFT_PIPE, "SQL_EXP_FILENAME", p("s.csv"), "code",
				"select CODE from P where CODE &lt; '%s' order by CODE", "SQL_EXP_FILE_APPEND", "true",
				"SQL_EXP_MAX_FILE_SIZE", "2", "SQL_EXP_ROW_SEP", "|");
		Deliveries d = run(export("A", DRAFT_PIPE, "SQL_EXP_FILENAME", p("a.csv"), "code", "select CODE from P where CODE = 'P1'",
				"SQL_EXP_FILE_APPEND", "true", "SQL_EXP_ROW_SEP", "|") + String.format(split + split, 1, "P3", 2, "P4"));
		assertTrue(d.ok, d.log);
		assertEquals("P0|P1", read("a.csv"));
		assertEquals("P2|P2", read("s.csv002"));
		assertEquals("P3", read("s.csv003"));
	}

	@Test
	@Timeout(30)
	void draftPipeFailsOnAnErrorWhileReadingOrWritingRows() throws Exception {
		// LAZY_QUERY_EXECUTION makes H2 compute rows as they are fetched, so the cast of 'x' for
		// P3 fails midway through reading rather than when the query starts.
		Deliveries d = Deliveries.runOnH2(url + ";LAZY_QUERY_EXECUTION=TRUE", export("Bad", DRAFT_PIPE, "SQL_EXP_FILENAME",
				p("b.csv"), "code", "select CODE, cast(case when CODE = 'P3' then 'x' else '1' end as int) from P"));
		assertFalse(d.ok, d.log);
		assertTrue(d.var("Bad/CORE_RET_MESS").contains("Data conversion error"), d.var("Bad/CORE_RET_MESS"));

		// The folder "none" does not exist, so opening the output file fails and the action must
		// fail with it.
		Deliveries noDir = run(export("NoDir", DRAFT_PIPE, "SQL_EXP_FILENAME", p("none/b.csv")));
		assertFalse(noDir.ok, noDir.log);
	}

	@Test
	void appendStartsWithOneRowSeparatorAndHeadsOnlyNewFiles() throws Exception {
		// Both templates take one %d, and the arguments 1, 1, 2, 2 yield A1, S1, A2, S2 in that
		// order.
		String whole = export("A%d", "SqlFileExportActionCodeI", "SQL_EXP_FILENAME", p("a.csv"), "code",
				"select CODE from P where CODE &lt; 'P3' order by CODE", "SQL_EXP_FILE_APPEND", "true",
				"SQL_EXP_GENERATE_HEADER", "true", "SQL_EXP_ROW_SEP", "\\n");
		String split = export("S%d", "SqlFileExportActionCodeI", "SQL_EXP_FILENAME", p("s.csv"), "code",
				"select CODE from P order by CODE", "SQL_EXP_FILE_APPEND", "true", "SQL_EXP_MAX_FILE_SIZE", "2",
				"SQL_EXP_ROW_SEP", "\\n");
		Deliveries d = run(String.format(whole + split + whole + split, 1, 1, 2, 2));
		assertTrue(d.ok, d.log);
		// A1 creates a.csv with the header and rows. A2 appends after one "\n" and writes no
		// header, because the file already existed.
		assertEquals("CODE\nP1\nP2\nP1\nP2", read("a.csv"));
		assertEquals("P1\nP1", read("s.csv001"));
		assertEquals("P2\nP2", read("s.csv002"));
		assertEquals("P3\nP3", read("s.csv003"));
		assertEquals("3", d.var("S2/SQL_EXP_NB_FILES"));
	}

	@Test
	@Timeout(30)
	void namedResultSetOfAParallelSelectIsExported() throws Exception {
		// Read publishes its result set as RS, and E exports it through SQL_EXP_NAMED_OBJECT, with
		// no code and no SQL_CONNECTION of its own.
		Deliveries d = run("<parallel><action name='Read' class='JdbcActionCodeI'><parameter name='SQL_CONNECTION'>H2</parameter>"
				+ "<parameter name='SQL_ACTION_TYPE'>SELECT</parameter><parameter name='SQL_DECLARE_NAMED_OBJECTS'>RS</parameter>"
				+ "<code>select CODE, PRICE from P order by CODE</code></action>"
				+ "<action name='E' class='SqlFileExportActionCodeI'><parameter name='SQL_EXP_NAMED_OBJECT'>RS</parameter>"
				+ "<parameter name='SQL_EXP_FILENAME'>" + p("n.csv") + "</parameter><parameter name='SQL_EXP_ROW_SEP'>\\n</parameter>"
				+ "</action></parallel>");
		assertTrue(d.ok, d.log);
		assertEquals("P1;1234.5\nP2;12\nP3;", read("n.csv"));
		assertEquals("3", d.var("E/SQL_NB_ROWS"));
	}

	@Test
	void boundExportWritesOneFilePerSourceRowAndAMissingFileNameFails() throws Exception {
		// The replace() adds source='Read' to Each's tag. Each then runs once per row of Read,
		// with :{CODE}: substituted in both the file name and the query.
		Deliveries d = run("<action name='Read' class='JdbcActionCodeI'><parameter name='SQL_CONNECTION'>H2</parameter>"
				+ "<parameter name='SQL_ACTION_TYPE'>SELECT</parameter><code>select CODE from P order by CODE</code></action>"
				+ export("Each", "SqlFileExportActionCodeI", "SQL_EXP_FILENAME", p("each_:{CODE}:.csv"), "code",
						"select NAME, OK from P where CODE = ':{CODE}:'", "SQL_EXP_NULL_VALUE_REPLACEMENT", "-")
						.replace("class=", "source='Read' class="));
		assertTrue(d.ok, d.log);
		assertEquals("Tea \"green\";1", read("each_P1.csv"));
		assertEquals("Café;0", read("each_P2.csv"));
		// For P3, the null NAME and the null OK both become "-". For the other rows, booleans come
		// out as 1 or 0.
		assertEquals("-;-", read("each_P3.csv"));

		// With no SQL_EXP_FILENAME, the action fails with exactly this message.
		Deliveries bad = run(export("NoFile", "SqlFileExportActionCodeI"));
		assertFalse(bad.ok);
		assertEquals("SQL_EXP_FILENAME is required", bad.var("NoFile/CORE_RET_MESS"));
	}

	@Test
	void pipeGenerateIfEmptyKeepsRowsAndHeadsAnEmptyExport() throws Exception {
		// SQL_EXP_GENERATE_IF_EMPTY leaves a non-empty export unchanged. For an empty result with
		// a header, it still writes one file containing only "CODE".
		Deliveries d = run(export("G", "SqlFileExportActionCodePipeI", "SQL_EXP_FILENAME", p("g.csv"), "code",
				"select CODE from P order by CODE", "SQL_EXP_GENERATE_IF_EMPTY", "true", "SQL_EXP_ROW_SEP", "|")
				+ export("E", "SqlFileExportActionCodePipeI", "SQL_EXP_FILENAME", p("e.csv"), "code",
						"select CODE from P where CODE = 'none'", "SQL_EXP_GENERATE_IF_EMPTY", "true", "SQL_EXP_GENERATE_HEADER", "true"));
		assertTrue(d.ok, d.log);
		assertEquals("P1|P2|P3", read("g.csv"));
		assertEquals("1", d.var("G/SQL_EXP_NB_FILES"));
		assertEquals("CODE", read("e.csv"));
		assertEquals("1", d.var("E/SQL_EXP_NB_FILES"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "SqlFileExportActionCodeI", "com.zenriza.engine.actionCodes.file.temp.SqlFileExportActionCodeV0I" })
	void emptyResultAppendedToAnExistingFileGetsNoHeader(String cls) throws Exception {
		// The existing file ends without a separator. Appending an empty result adds just one "|",
		// and no header, because the file already existed.
		Files.writeString(dir.resolve("e.csv"), "CODE|P1");
		Deliveries d = run(export("E", cls, "SQL_EXP_FILENAME", p("e.csv"), "code",
				"select CODE from P where CODE = 'none'", "SQL_EXP_FILE_APPEND", "true", "SQL_EXP_GENERATE_IF_EMPTY", "true",
				"SQL_EXP_GENERATE_HEADER", "true", "SQL_EXP_ROW_SEP", "|"));
		assertTrue(d.ok, d.log);
		assertEquals("CODE|P1|", read("e.csv"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "SqlFileExportActionCodeI", "SqlFileExportActionCodePipeI",
			"com.zenriza.engine.actionCodes.file.temp.SqlFileExportActionCodeV0I" })
	void jdbcSettingsWithoutAConnectionNameOpenAndCloseTheirOwnConnection(String cls) throws Exception {
		// Removing SQL_CONNECTION leaves only the SQL_EXP_JAVA_* settings, so the action must open
		// its own connection.
		Deliveries d = run(export("J", cls, "SQL_EXP_FILENAME", p("j.csv"), "code",
				"select CODE from P order by CODE", "SQL_EXP_JAVA_DRIVER", "org.h2.Driver", "SQL_EXP_JAVA_URL", url,
				"SQL_EXP_JAVA_USER", "sa", "SQL_EXP_JAVA_PASSWORD", "", "SQL_EXP_ROW_SEP", "|")
				.replace("<parameter name='SQL_CONNECTION'>H2</parameter>", ""));
		assertTrue(d.ok, d.log);
		assertEquals("P1|P2|P3", read("j.csv"));
		// The only session left is the one running this count, which shows the action closed the
		// connection it opened.
		assertEquals("[1]", Deliveries.rows(url, "select count(*) from information_schema.sessions").toString());
	}

	@ParameterizedTest
	@ValueSource(strings = { "SqlFileExportActionCodePipeI", "com.zenriza.engine.actionCodes.file.temp.SqlFileExportActionCodeV2I" })
	void exportReadsItsQueryFile(String cls) throws Exception {
		Files.writeString(dir.resolve("q.sql"), "select CODE from P order by CODE");
		// The code element is empty, so the query has to come from SQL_EXP_SQL_QUERY_FILE.
		Deliveries d = run(export("Q", cls, "SQL_EXP_FILENAME",
				p("q.csv"), "code", "", "SQL_EXP_SQL_QUERY_FILE", p("q.sql"), "SQL_EXP_ROW_SEP", "|"));
		assertTrue(d.ok, d.log);
		assertEquals("P1|P2|P3", read("q.csv"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "SqlFileExportActionCodeI", "SqlFileExportActionCodePipeI" })
	void aFloatColumnKeepsItsDoublePrecision(String cls) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
			// H2 maps FLOAT without a precision to double precision. 1234567.891 has ten
			// significant digits, more than a single-precision value keeps.
			st.execute("create table F (A float); insert into F values (1234567.891)");
		}
		for (String format : new String[] { "variable", "fixed" }) {
			Deliveries d = run(export("F", cls, "SQL_EXP_FILENAME", p(format + ".txt"), "SQL_EXP_FILE_FORMAT", format,
					"code", "select A from F"));
			assertTrue(d.ok, d.log);
			// trim() removes the padding that the fixed format may add around the value.
			assertEquals("1234567.891", read(format + ".txt").trim(), format);
		}
	}
}
