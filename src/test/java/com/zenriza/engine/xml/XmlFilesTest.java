/*
 * Tests the file actions that move data between files and tables of an in-memory H2 database. They
 * write XML, JSON and flat files from queries; load XML, split XML, JSON, delimited text and flat
 * files into tables; and fail cleanly on bad input. Each test instance gets its own database name
 * and temporary directory, and run hands that directory to the delivery as DIR so parameters
 * written as ${DIR}/... resolve inside it. Actions are built with Deliveries.action and run in
 * order within one delivery. Results are checked through rows, which reads the same database, and
 * through action variables such as Name/SQL_NB_ROWS. The CUSTOMERS and LOAD templates are varied
 * per test by string replacement.
 */
package com.zenriza.engine.xml;

import static com.zenriza.engine.Deliveries.action;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zenriza.engine.Deliveries;
import com.zenriza.engine.common.tools.OutputStreamTransformer;
import com.zenriza.engine.core.manager.IActionContext;

/** XML, JSON and flat files to and from tables on an embedded H2 database. */
class XmlFilesTest {

	@TempDir
	Path dir;

	/**
	 * A random name per instance keeps each test's tables apart. DB_CLOSE_DELAY=-1 keeps the
	 * in-memory database alive after connections close, so rows can still read what a delivery
	 * wrote.
	 */
	private final String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";

	private Deliveries run(String actions) throws Exception {
		// DIR is passed with the actions so that file parameters such as ${DIR}/in*.xml point into
		// the temp directory.
		return Deliveries.runOnH2(url, actions, "DIR", dir.toString());
	}

	private static String sql(String script) {
		// SQL_MULTI_QUERYS is set so that a script of several statements, such as a create table
		// followed by an insert, can be given as one action.
		return action("Sql", "JdbcActionCodeI", script, "SQL_CONNECTION", "H2", "SQL_ACTION_TYPE", "DDL_DML",
				"SQL_MULTI_QUERYS", "true");
	}

	private List<String> rows(String sql) throws Exception {
		// Each row comes back with its columns joined by "|" and a null shown as "null", e.g.
		// "3|null|1".
		return Deliveries.rows(url, sql);
	}

	/**
	 * One customer element per row of the select, with the id attribute taken from ID and a name
	 * child taken from NAME. Tests strip the customers wrapper to turn each customer into a root
	 * row.
	 */
	private static final String CUSTOMERS = "<data xmlns:sqlToXml='urn:s'><element name='customers'>"
			+ "<element name='customer' sqlToXml:querySet='q' sqlToXml:sourceSet='c' sqlToXml:alias='ID' sqlToXml:isKey='true'"
			+ " sqlToXml:isLast='true'>select ID, NAME from CUSTOMER order by ID"
			+ "<attribute name='id' sqlToXml:alias='ID' sqlToXml:sourceSet='c'/>"
			+ "<element name='name' type='xs:string' sqlToXml:alias='NAME' sqlToXml:querySet='q' sqlToXml:sourceSet='c'/>"
			+ "</element></element></data>";

	/**
	 * Maps customers/customer to datastore C. SEQ takes the fileSequenceNumber property instead of
	 * document content, and the insert writes ID, NAME and SEQ in that order, so callers must
	 * first create C2 (ID, NAME, SEQ).
	 */
	private static final String LOAD = "<d><datastore name='C' fullPath='customers/customer'>"
			+ "<field name='ID' fullPath='customers/customer/@id' type='xs:integer'/>"
			+ "<field name='NAME' fullPath='customers/customer/name'/>"
			+ "<field name='SEQ' fullPath='customers/customer/seq' property='fileSequenceNumber'/></datastore>"
			+ "<insert datastore='customers/customer'>insert into C2 values (:{customers/customer/@id}:,"
			+ " :{customers/customer/name}:, :{customers/customer/seq}:)</insert></d>";

	@Test
	void exampleWritesXmlJsonAndFlatFileAndLoadsThemBack() throws Exception {
		// The example's database URL and file-driver directory are swapped for this test's
		// database and temp directory, so it leaves nothing under target.
		String example = Files.readString(Path.of("examples/xml.deliv")).replace("jdbc:h2:./target/xml-demo/db", url)
				.replace("jdbc:file:target/xml-demo", "jdbc:file:" + dir);
		Deliveries d = Deliveries.run(example, "OUT", dir.toString());
		assertTrue(d.ok, d.log);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><customers><customer id=\"1\"><name>Ada</name>"
				+ "<order id=\"10\"><amount>10.50</amount></order><order id=\"11\"><amount>5.00</amount></order></customer>"
				+ "<customer id=\"2\"><name>Grace</name><order id=\"12\"><amount>7.25</amount></order></customer>"
				+ "<customer id=\"3\"><name>Linus</name></customer></customers>", Files.readString(dir.resolve("customers.xml")));
		// Ada's two orders become an array, while Grace's single order stays a plain object. Ids
		// are strings and amounts are numbers that keep two decimals.
		assertEquals("{\"customer\":[{\"id\":\"1\",\"name\":\"Ada\",\"order\":[{\"id\":\"10\",\"amount\":10.50},"
				+ "{\"id\":\"11\",\"amount\":5.00}]},{\"id\":\"2\",\"name\":\"Grace\",\"order\":{\"id\":\"12\",\"amount\":7.25}},"
				+ "{\"id\":\"3\",\"name\":\"Linus\"}]}", Files.readString(dir.resolve("customers.json")));
		assertEquals("CUSTOMERS AND ORDERS\nC;1;Ada\nO;10;10.50\nO;11;5.00\nC;2;Grace\nO;12;7.25\nC;3;Linus\n",
				Files.readString(dir.resolve("customers.txt")));
		assertEquals("6", d.var("To XML/SQL_NB_ROWS"));
		assertEquals(List.of("1|Ada", "2|Grace", "3|Linus"), rows("select * from CUSTOMER_XML order by ID"));
		// an order's keys: its customer's position, then its own
		assertEquals(List.of("1|1|10|10.50", "1|2|11|5.00", "2|3|12|7.25"), rows("select * from ORDERS_XML order by ORDER_ID"));
		// the insert takes the selected columns in another order
		assertEquals(List.of("1|Ada|C", "2|Grace|C", "3|Linus|C"), rows("select * from CUSTOMER_FILE order by ID"));
		// Values holding the separator ";" or a double quote are read back intact.
		assertEquals(List.of("1|Smith; John|12.50", "2|O\"Hara|7.00", "3|Lee|9.25"), rows("select * from PEOPLE order by ID"));
		assertEquals("3", d.var("Count/PEOPLE"));
	}

	@Test
	void loaderReadsJsonSplitXmlAndNumbersItsFiles() throws Exception {
		Files.writeString(dir.resolve("in1.xml"), "<customers><customer id='1'><name>A</name></customer></customers>");
		Files.writeString(dir.resolve("in2.xml"), "<customers><customer id='2'><name>B</name></customer></customers>");
		Files.writeString(dir.resolve("all.xml"), "<customers><customer id='3'/><customer id='4'><name>D</name></customer>"
				+ "<customer id='5'><name>E</name></customer></customers>");
		// id 7 has a null name in the JSON, which must load as null.
		Files.writeString(dir.resolve("c.json"), "{\"customer\":[{\"id\":6,\"name\":\"F\"},{\"id\":7,\"name\":null}]}");
		// All three loads use the same LOAD mapping into C2. Files matches in1.xml and in2.xml,
		// Split reads all.xml cut at every 2 customers, and Json reads c.json through the given
		// reader as if it were customers/customer elements.
		Deliveries d = run(sql("create table C2 (ID int, NAME varchar(10), SEQ int)")
				+ action("Files", "XmlToJdbcActionCodeI", LOAD, "SQL_CONNECTION", "H2", "IN_FILE_NAME", "${DIR}/in*.xml")
				+ action("Split", "XmlToJdbcActionCodeI", LOAD, "SQL_CONNECTION", "H2", "IN_FILE_NAME", "${DIR}/all.xml",
						"SPLIT_PATH", "customers/customer", "SPLIT_NB_ELEMENT", "2")
				+ action("Json", "XmlToJdbcActionCodeI", LOAD, "SQL_CONNECTION", "H2", "IN_FILE_NAME", "${DIR}/c.json",
						"USE_JSON_FORMAT", "true", "XML_READER_CLASS", "com.zenriza.runtime.json.impl.JsonXmlReaderV1"));
		assertTrue(d.ok, d.log);
		// each file of the list has its own sequence number; an absent element gives null
		List<String> r = rows("select * from C2 order by ID");
		// Only the first three characters are compared here, e.g. "1|A" from "1|A|2", because
		// which file got which number is not fixed.
		assertEquals(List.of("1|A", "2|B"), List.of(r.get(0).substring(0, 3), r.get(1).substring(0, 3)));
		// The two globbed files get distinct sequence numbers 1 and 2, in either order.
		assertEquals(List.of("1", "2"), rows("select SEQ from C2 where ID < 3 order by SEQ"));
		// Customer 3 has no name element and loads as null. The split pieces of all.xml and the
		// single JSON file all have SEQ 1.
		assertEquals(List.of("3|null|1", "4|D|1", "5|E|1", "6|F|1", "7|null|1"), r.subList(2, 7));
		// The split still loads all three customers of all.xml.
		assertEquals("3", d.var("Split/SQL_NB_ROWS"));
	}

	@Test
	void parallelWorkersEachParseTheirOwnCopyOfTheInput() throws Exception {
		// Four files of 2000 customers each; ids f * 2000 + i never overlap, and every customer of
		// file f is named Nf.
		for (int f = 0; f < 4; f++) {
			StringBuilder xml = new StringBuilder("<customers>");
			for (int i = 0; i < 2000; i++) {
				xml.append("<customer id='" + (f * 2000 + i) + "'><name>N" + f + "</name></customer>");
			}
			Files.writeString(dir.resolve("p" + f + ".xml"), xml.append("</customers>"));
		}
		// Four writers work on the four files at once, and OUT_FILE_NAME also asks for a copy of
		// the input.
		Deliveries d = run(sql("create table C2 (ID int, NAME varchar(10), SEQ int)")
				+ action("Files", "XmlToJdbcActionCodeI", LOAD, "SQL_CONNECTION", "H2", "IN_FILE_NAME", "${DIR}/p*.xml",
						"NB_WRITER", "4", "OUT_FILE_NAME", "${DIR}/copy.xml"));
		assertTrue(d.ok, d.log);
		// 8000 rows with 8000 distinct ids and 4 names: no customer was lost or loaded twice.
		assertEquals(List.of("8000|8000|4"), rows("select count(*), count(distinct ID), count(distinct NAME) from C2"));
		// ID / 2000 is integer division, e.g. ID 4500 gives 2 and so 'N2'; no row carrying another
		// file's name shows that no worker mixed up two files.
		assertEquals(List.of("0"), rows("select count(*) from C2 where NAME <> 'N' || (ID / 2000)"));
	}

	@Test
	void errorsFailTheAction() throws Exception {
		// The name element is never closed, so the document is not well-formed.
		Files.writeString(dir.resolve("bad.xml"), "<customers><customer id='1'><name>A</name></customers>");
		Files.createDirectories(dir.resolve("errors"));
		Deliveries d = run(sql("create table C2 (ID int, NAME varchar(10), SEQ int)")
				+ action("Bad", "XmlToJdbcActionCodeI", LOAD, "SQL_CONNECTION", "H2", "IN_FILE_NAME", "${DIR}/bad.xml",
						"ERROR_DIR", "${DIR}/errors"));
		assertFalse(d.ok);
		assertTrue(d.log.contains("customer"), d.log);
		// The bad file ends up in ERROR_DIR under its own name.
		assertTrue(Files.exists(dir.resolve("errors/bad.xml")));
		// Nothing from the bad file reaches C2.
		assertEquals(List.of(), rows("select * from C2"));

		// The second delivery uses the same database. 'Far too long' has 12 characters, beyond the
		// 5 allowed for NAME in the fixed-length record.
		d = run(sql("create table CUSTOMER (ID int, NAME varchar(20)); insert into CUSTOMER values (1, 'Far too long')")
				+ action("File", "JdbcToFileActionCodeI", CUSTOMERS,
						"SQL_CONNECTION", "H2", "OUT_FILE_NAME", "${DIR}/c.txt", "INSERT_METADATA", "<i/>",
						"FILE_METADATA", "<file><record name='customer'><field name='ID' length='3'/>"
								+ "<field name='NAME' length='5'/></record></file>"));
		assertFalse(d.ok);
		assertTrue(d.log.contains("longer than the 5 characters"), d.log);
		// A failed write leaves no output file behind.
		assertFalse(Files.exists(dir.resolve("c.txt")));
	}

	/** A stream hook that reports each stream it starts on. */
	public static class CountingHook implements OutputStreamTransformer {
		/**
		 * Set through setStatisticHandler; start dereferences it, so it must be set before the
		 * first stream starts.
		 */
		private OutputStreamTransformerStatisticHandler handler;

		@Override
		public OutputStream start(OutputStream out) {
			// Reports 1 per output stream. The reports are added up into the action variable, so
			// two files give Split/HOOK_CALLS 2.
			handler.handle("HOOK_CALLS", 1);
			// The stream is handed back unchanged, so the written bytes are not altered.
			return out;
		}

		@Override
		public InputStream start(InputStream in) {
			return in;
		}

		@Override
		public void close() {
		}

		@Override
		public Exception getException() {
			// Always null, so the hook never reports a failure.
			return null;
		}

		@Override
		public void interrupt() {
		}

		@Override
		public void setActionContext(IActionContext actionContext) {
		}

		@Override
		public void setStatisticHandler(OutputStreamTransformerStatisticHandler handler) {
			this.handler = handler;
		}

		@Override
		public void setProperty(String name, String value) {
		}

		@Override
		public void setInternalProperty(String name, Object value) {
		}
	}

	@Test
	void rootRowsGoToTheirOwnFilesWithoutTheDisabledBranches() throws Exception {
		// Drops the customers wrapper so that each customer is a root row. It gives the id
		// attribute the tag cid and adds a secret attribute copied from NAME.
		String perCustomer = CUSTOMERS.replace("<element name='customers'>", "").replace("</element></data>", "</data>")
				.replace("'ID' sqlToXml:sourceSet='c'/>", "'ID' sqlToXml:sourceSet='c'><tag>cid</tag></attribute>"
						+ "<attribute name='secret' sqlToXml:alias='NAME' sqlToXml:sourceSet='c'/>");
		// The Split action names one file per root row from the mask, e.g. cid 1 gives
		// customer_1.json, leaves out the secret branch and counts its streams with the hook. The
		// Lines action keeps secret and turns off slash escaping.
		Deliveries d = run(sql("create table CUSTOMER (ID int, NAME varchar(20)); insert into CUSTOMER values (1, 'a/b'), (2, 'B')")
				+ action("Split", "JdbcToXmlActionCodeI", perCustomer, "SQL_CONNECTION", "H2", "OUT_FILE_NAME", "${DIR}/c.xml",
						"OUT_FILE_MASK", "customer_[cid].json", "DISABLE_BRANCHS", "secret",
						"XML_OUTPUT_FACTORY", "com.zenriza.runtime.json.JsonXMLOutputFactory",
						"STREAM_HOOK_01", "class=" + CountingHook.class.getName())
				+ action("Lines", "JdbcToXmlActionCodeI", perCustomer, "SQL_CONNECTION", "H2", "OUT_FILE_NAME", "${DIR}/c.jsonl",
						"JSON_LINES_FORMAT", "true", "XML_OUTPUT_FACTORY", "com.zenriza.runtime.json.JsonXMLOutputFactory",
						"JSON_ESCAPE_SLASH_CHARACTER", "Disable"));
		assertTrue(d.ok, d.log);
		// By default "/" is written as "\/", and the disabled secret attribute is absent.
		assertEquals("{\"id\":\"1\",\"name\":\"a\\/b\"}", Files.readString(dir.resolve("customer_1.json")));
		assertEquals("{\"id\":\"2\",\"name\":\"B\"}", Files.readString(dir.resolve("customer_2.json")));
		// With a mask, the plain OUT_FILE_NAME is never written.
		assertFalse(Files.exists(dir.resolve("c.xml")));
		// JSON lines: one document, a line per root row
		assertEquals("{\"id\":\"1\",\"secret\":\"a/b\",\"name\":\"a/b\"}\n{\"id\":\"2\",\"secret\":\"B\",\"name\":\"B\"}",
				Files.readString(dir.resolve("c.jsonl")));
		// the hook's reports add up
		assertEquals("2", d.var("Split/HOOK_CALLS"));
		assertEquals("2", d.var("Split/OUT_NB_FILES"));
	}

	@Test
	void staticElementInADefaultNamespaceKeepsItsNameInJson() throws Exception {
		// Adds a static note element in the default namespace urn:n inside each customer.
		String template = CUSTOMERS.replace("<data ", "<data xmlns:md='urn:md' ")
				.replace("</element></element></data>", "<md:static><note xmlns='urn:n'>hi</note></md:static></element></element></data>");
		Deliveries d = run(sql("create table CUSTOMER (ID int, NAME varchar(20)); insert into CUSTOMER values (1, 'A')")
				+ action("Json", "JdbcToXmlActionCodeI", template, "SQL_CONNECTION", "H2", "OUT_FILE_NAME", "${DIR}/n.json",
						"XML_OUTPUT_FACTORY", "com.zenriza.runtime.json.JsonXMLOutputFactory"));
		assertTrue(d.ok, d.log);
		// The note keeps its bare local name as its JSON key, with no prefix.
		assertEquals("{\"customer\":{\"id\":\"1\",\"note\":\"hi\",\"name\":\"A\"}}", Files.readString(dir.resolve("n.json")));
	}

	@Test
	void delimitedTextIsReadAsTheSourceOfALoad() throws Exception {
		// Read splits rows at "|" and fields at ",": the quoted "y, ""z""" gives y, "z", and the
		// quoted "two|lines" keeps its "|". Load gets fields named F1 to F3 by position. In
		// Signed, SIGN_POSITION end reads a trailing sign, so 12- gives -12 and 5- gives -5; its
		// unnamed second column stays F2.
		Deliveries d = run(sql("create table T (A varchar(20), B varchar(20), C varchar(20)); create table N (X int, Y int)")
				+ action("Read", "StructuredDataReaderActionCodeI", "x,\"y, \"\"z\"\"\",w|\"two|lines\",,|", "ROW_SEPARATOR", "|")
				+ "<action name='Load' class='JdbcActionCodeI' source='Read'><parameter name='SQL_CONNECTION'>H2</parameter>"
				+ "<parameter name='SQL_ACTION_TYPE'>INSERT</parameter><code>insert into T values (:{F1}:, :{F2}:, :{F3}:)</code></action>"
				+ action("Signed", "StructuredDataReaderActionCodeI", "12-;3\n4+;5-\n", "FIELD_SEPARATOR", ";", "SIGN_POSITION",
						"end", "METADATA", "<column name='X' type='integer'/> <column type='INTEGER'/>")
				+ "<action name='LoadN' class='JdbcActionCodeI' source='Signed'><parameter name='SQL_CONNECTION'>H2</parameter>"
				+ "<parameter name='SQL_ACTION_TYPE'>INSERT</parameter><code>insert into N values (:{X}:, :{F2}:)</code></action>");
		assertTrue(d.ok, d.log);
		// Empty fields load as empty strings, not as null.
		assertEquals(List.of("two|lines||", "x|y, \"z\"|w"), rows("select * from T order by A"));
		assertEquals(List.of("-12|3", "4|-5"), rows("select * from N order by X"));
	}

	@Test
	void nonAsciiTextIsWrittenAsIsInJson() throws Exception {
		String perCustomer = CUSTOMERS.replace("<element name='customers'>", "").replace("</element></data>", "</data>");
		Deliveries d = run(sql("create table CUSTOMER (ID int, NAME varchar(20)); insert into CUSTOMER values (1, 'Zo\u00e9 a/b')")
				+ action("Json", "JdbcToXmlActionCodeI", perCustomer, "SQL_CONNECTION", "H2", "OUT_FILE_NAME", "${DIR}/c.json",
						"XML_OUTPUT_FACTORY", "com.zenriza.runtime.json.JsonXMLOutputFactory"));
		assertTrue(d.ok, d.log);
		assertEquals("{\"id\":\"1\",\"name\":\"Zo\u00e9 a\\/b\"}", Files.readString(dir.resolve("c.json")));
	}

	@Test
	void decimalFieldKeepsAllItsDigits() throws Exception {
		// 24 digits is more than a long holds, so the DECIMAL metadata with precision 30 is what
		// keeps the value exact.
		Deliveries d = run(sql("create table N2 (X decimal(30,0))")
				+ action("Read", "StructuredDataReaderActionCodeI", "123456789012345678901234|", "ROW_SEPARATOR", "|",
						"METADATA", "<column name='X' type='DECIMAL' precision='30' scale='0'/>")
				+ "<action name='Load' class='JdbcActionCodeI' source='Read'><parameter name='SQL_CONNECTION'>H2</parameter>"
				+ "<parameter name='SQL_ACTION_TYPE'>INSERT</parameter><code>insert into N2 values (:{X}:)</code></action>");
		assertTrue(d.ok, d.log);
		assertEquals(List.of("123456789012345678901234"), rows("select X from N2"));
	}

	@Test
	void boundFileLoadInsertsEachRecordOncePerSourceRow() throws Exception {
		Files.writeString(dir.resolve("c.txt"), "C;1;a\nC;2;b\n");
		// The file metadata is escaped inside the element. Its KIND field has the fixed value C,
		// which matches both records.
		String load = "<fileToJdbc><metadata>&lt;file name=\"c.txt\" fieldSeparator=\";\"&gt;&lt;record name=\"CUSTOMER\"&gt;"
				+ "&lt;field name=\"KIND\" value=\"C\"/&gt;&lt;field name=\"ID\" type=\"INTEGER\"/&gt;&lt;field name=\"NAME\"/&gt;"
				+ "&lt;/record&gt;&lt;/file&gt;</metadata><selectInsert><select>select ID, NAME from CUSTOMER</select>"
				+ "<insert>insert into T (ID, NAME) values (:{ID}:, :{NAME}:)</insert></selectInsert></fileToJdbc>";
		// FILES reads the temp directory through a file driver. Read yields 3 rows from S, and the
		// replace gives Load a source attribute, for which action has no parameter.
		Deliveries d = run("<connection name='FILES' driver='com.stambia.jdbc.driver.file.FileDriver' url='jdbc:file:" + dir + "' user='' password=''/>"
				+ sql("create table T (ID int, NAME varchar(10)); create table S (X int); insert into S values (1), (2), (3)")
				+ action("Read", "JdbcActionCodeI", "select X from S", "SQL_CONNECTION", "H2", "SQL_ACTION_TYPE", "SELECT")
				+ action("Load", "FileToJdbcActionCodeI", load, "SQL_CONNECTION", "H2", "SOURCE_SQL_CONNECTION", "FILES")
						.replace("class='FileToJdbcActionCodeI'", "class='FileToJdbcActionCodeI' source='Read'"));
		assertTrue(d.ok, d.log);
		// Each file record is inserted once per source row: 2 records × 3 rows, i.e. count 3 for
		// each ID.
		assertEquals(List.of("1|3", "2|3"), rows("select ID, count(*) from T group by ID order by ID"));
		// That is 2 × 3 = 6 rows in all.
		assertEquals("6", d.var("Load/SQL_NB_ROWS"));
	}
}
