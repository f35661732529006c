/*
 * Exercises the file and archive action codes by running deliveries over files made in a temporary
 * folder. file() creates inputs, including their parent folders. act() builds each action's XML,
 * and run() wraps the actions in one delivery that runs them in the given order, so later actions
 * use earlier outputs. Assertions check the resulting files and published variables such as
 * FILE_NB and CORE_RET_MESS. One test also reads the operation log an action writes to H2.
 */
package com.zenriza.engine.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zenriza.engine.Deliveries;

/** The file and archive action codes, run through deliveries on files made in a temporary folder. */
class FileActionsTest {

	@TempDir
	Path dir;

	/** An action with its parameters given as name, value pairs; a "code" name gives the code. */
	static String act(String name, String cls, String... params) {
		// Unlike the export helper, code goes into CDATA, so stylesheet markup needs no escaping.
		StringBuilder b = new StringBuilder("<action name='" + name + "' class='" + cls + "'>");
		for (int i = 0; i < params.length; i += 2) {
			b.append(params[i].equals("code") ? "<code><![CDATA[" + params[i + 1] + "]]></code>"
					: "<parameter name='" + params[i] + "'>" + params[i + 1] + "</parameter>");
		}
		return b.append("</action>").toString();
	}

	static Deliveries run(String... actions) throws Exception {
		return Deliveries.run("<delivery name='files'>" + String.join("", actions) + "</delivery>");
	}

	Path file(String name, String text) throws Exception {
		Path p = dir.resolve(name);
		// Creating the parent folders lets names such as "src/sub/d.txt" be used directly.
		Files.createDirectories(p.getParent());
		return Files.writeString(p, text);
	}

	String p(String name) {
		return dir.resolve(name).toString();
	}

	String read(String name) throws Exception {
		return Files.readString(dir.resolve(name));
	}

	boolean exists(String name) {
		return Files.exists(dir.resolve(name));
	}

	@Test
	void copyMoveDeleteWithWildcards() throws Exception {
		file("src/a.txt", "A");
		file("src/b.TXT", "B");
		file("src/c.csv", "C");
		file("src/sub/d.txt", "D");
		Deliveries d = run(
				act("Copy", "FileCopyActionCodeI", "FILE_FROM_DIR", p("src"), "FILE_TO_DIR", p("out"), "FILE_INCLUDES",
						"**/*.txt", "FILE_CASE_SENSITIVE", "false"),
				act("One", "FileCopyActionCodeI", "FILE_FROM_FILE", p("src/c.csv"), "FILE_TO_FILE", p("one/c2.csv")),
				act("Move", "FileMoveActionCodeI", "FILE_FROM_DIR", p("out"), "FILE_INCLUDES", "*.txt;*.TXT",
						"FILE_TO_DIR", p("moved"), "FILE_TARGET_MAPPER", "*>*.bak"),
				act("Del", "FileDeleteActionCodeI", "DEL_DIR", p("moved"), "DEL_INCLUDES", "a.*"));
		assertTrue(d.ok, d.log);
		assertEquals("3", d.var("Copy/FILE_NB"));
		assertEquals("D", read("out/sub/d.txt"));
		assertFalse(exists("out/c.csv"));
		assertEquals("C", read("one/c2.csv"));
		assertEquals("2", d.var("Move/FILE_NB"));
		assertFalse(exists("out/a.txt"));
		assertEquals("B", read("moved/b.TXT.bak"));
		assertEquals("1", d.var("Del/FILE_NB"));
		assertFalse(exists("moved/a.txt.bak"));
		assertTrue(exists("moved/b.TXT.bak"));
	}

	@Test
	void overwriteOffKeepsTheTargetAndAlwaysReplacesIt() throws Exception {
		file("old/x.txt", "old");
		file("src/x.txt", "new");
		String[] copy = { "FILE_FROM_DIR", p("src"), "FILE_TO_DIR", p("old") };
		// With no FILE_OVERWRITE_MODE, the existing target is left as it is and nothing counts as
		// copied.
		Deliveries d = run(act("Keep", "FileCopyActionCodeI", copy));
		assertTrue(d.ok, d.log);
		assertEquals("0", d.var("Keep/FILE_NB"));
		assertEquals("old", read("old/x.txt"));
		String[] always = { "FILE_FROM_DIR", p("src"), "FILE_TO_DIR", p("old"), "FILE_OVERWRITE_MODE", "ALWAYS" };
		d = run(act("Replace", "FileCopyActionCodeI", always));
		assertEquals("1", d.var("Replace/FILE_NB"));
		assertEquals("new", read("old/x.txt"));
	}

	@Test
	void missingSourceOrParameterFailsTheAction() throws Exception {
		Deliveries d = run(act("Copy", "FileCopyActionCodeI", "FILE_FROM_FILE", p("none.txt"), "FILE_TO_DIR", p("o")));
		assertFalse(d.ok);
		// The failure message names the missing source file.
		assertTrue(d.var("Copy/CORE_RET_MESS").contains("none.txt"), d.var("Copy/CORE_RET_MESS"));
		d = run(act("Move", "FileMoveActionCodeI", "FILE_FROM_FILE", p("none.txt"), "FILE_TO_DIR", p("o")));
		assertFalse(d.ok);
		d = run(act("Tar", "TarActionCodeI", "TAR_FROM_DIR", p("src")));
		assertFalse(d.ok);
		// The message gives the class, the failing step and both parameters that are required.
		assertEquals("TarActionCodeI=>prepare : TAR_TO_FILE and TAR_FROM_DIR are required", d.var("Tar/CORE_RET_MESS"));
		// With DEL_FAILS_ON_ERROR false, deleting a file that does not exist still succeeds.
		d = run(act("Del", "FileDeleteActionCodeI", "DEL_FILE", p("none.txt"), "DEL_FAILS_ON_ERROR", "false"));
		assertTrue(d.ok, d.log);
	}

	@Test
	void compressAndExpand() throws Exception {
		file("in/a.txt", "alpha");
		file("in/b.txt", "beta");
		// GUNZIP_TO_FILE names the existing folder "g", and the output lands in it as a.txt, the
		// archive name without ".gz".
		Files.createDirectories(dir.resolve("g"));
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(p("z.zip")))) {
			z.putNextEntry(new ZipEntry("z/inside.txt"));
			z.write("zipped".getBytes());
		}
		// TAR_INCLUDES keeps only a.txt, so the extracted folder has no b.txt. Unzip scans the
		// whole temporary folder for "*.zip" and keeps the entry's "z/" path.
		Deliveries d = run(
				act("Gz", "GZipActionCodeI", "GZIP_FROM_FILE", p("in/a.txt"), "GZIP_TO_FILE", p("a.txt.gz")),
				act("Gunz", "GUnzipActionCodeI", "GUNZIP_FROM_FILE", p("a.txt.gz"), "GUNZIP_TO_FILE", p("g")),
				act("Bz", "BZipActionCodeI", "BZIP_FROM_FILE", p("in/b.txt"), "BZIP_TO_FILE", p("b.txt.bz2")),
				act("Bunz", "BUnzipActionCodeI", "BUNZIP_FROM_FILE", p("b.txt.bz2"), "BUNZIP_TO_FILE", p("bb.txt")),
				act("Tar", "TarActionCodeI", "TAR_FROM_DIR", p("in"), "TAR_TO_FILE", p("in.tgz"), "TAR_INCLUDES",
						"a.txt", "TAR_COMPRESSION_METHOD", "gzip"),
				act("Untar", "UntarActionCodeI", "UNTAR_FROM_FILE", p("in.tgz"), "UNTAR_TO_DIR", p("t"),
						"UNTAR_COMPRESSION_METHOD", "gzip"),
				act("Unzip", "UnzipActionCodeI", "UNZIP_FROM_DIR", dir.toString(), "UNZIP_INCLUDES", "*.zip",
						"UNZIP_TO_DIR", p("u")));
		assertTrue(d.ok, d.log);
		assertEquals("alpha", read("g/a.txt"));
		assertEquals("beta", read("bb.txt"));
		assertEquals("alpha", read("t/a.txt"));
		assertFalse(exists("t/b.txt"));
		assertEquals("zipped", read("u/z/inside.txt"));
	}

	@Test
	void concatenateWithHeaders() throws Exception {
		file("c/1.csv", "H;\nr1\n");
		file("c/2.csv", "H;\nr2\n");
		file("c/x.txt", "no");
		Deliveries d = run(act("Cat", "FileConcatActionCodeI", "IN_FILE_MASK", p("c/*.csv"), "OUT_FILE_NAME",
				p("all.csv"), "HEADER_SIZE", "3", "FILE_SORT_ORDER", "alphabetical - ascending"));
		assertTrue(d.ok, d.log);
		assertEquals("H;\nr1\nr2\n", read("all.csv"));
		assertEquals("9", d.var("Cat/OUT_FILE_SIZE"));
	}

	@Test
	void xsltWithSaxonFromAFileOrTheCode() throws Exception {
		file("in.xml", "<r><n>a</n><n>b</n></r>");
		// The stylesheet uses upper-case() and string-join(), so the processor must support XPath
		// 2.0 or later.
		String xsl = "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output method='text'/><xsl:template match='/'>"
				+ "<xsl:value-of select=\"upper-case(string-join(//n, '-'))\"/></xsl:template></xsl:stylesheet>";
		file("s.xsl", xsl);
		Deliveries d = run(
				act("File", "CopyOfXsltActionCodeI", "IN_FILE_NAME", p("in.xml"), "OUT_FILE_NAME", p("o1.txt"),
						"XSLT_FILE_NAME", p("s.xsl")),
				act("Code", "CopyOfXsltActionCodeI", "IN_FILE_NAME", p("in.xml"), "OUT_FILE_NAME", p("o2.txt"),
						"code", xsl));
		assertTrue(d.ok, d.log);
		assertEquals("A-B", read("o1.txt"));
		assertEquals("A-B", read("o2.txt"));
	}

	@Test
	void fileWaitTakesArrivingFilesOrTimesOut() throws Exception {
		Files.createDirectories(dir.resolve("w"));
		// The files arrive 300 ms after start, while the action polls every 50 ms with a 10-second
		// timeout. It should therefore return well before 5 seconds, once both files exist.
		Thread late = new Thread(() -> {
			try {
				Thread.sleep(300);
				file("w/one.dat", "1");
				file("w/two.dat", "2");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		late.start();
		long start = System.currentTimeMillis();
		Deliveries d = run(act("Wait", "FileWaitActionCodeI", "WAIT_FILE_DIR", p("w"), "WAIT_FILE_INCLUDES", "*.dat",
				"WAIT_FILE_NB_FILES", "2", "WAIT_FILE_POLLINT", "50", "WAIT_FILE_TIMEOUT", "10000"));
		// Joining the thread guarantees both files were written before the assertions run.
		late.join();
		assertTrue(d.ok, d.log);
		assertEquals("2", d.var("Wait/FILE_NB"));
		assertEquals("2", d.var("Wait/NB_FILES"));
		assertTrue(System.currentTimeMillis() - start < 5000);
		start = System.currentTimeMillis();
		// When the wait times out, the action still succeeds with FILE_NB 0, but only after at
		// least the full 400 ms.
		d = run(act("Timeout", "FileWaitActionCodeI", "WAIT_FILE", p("w/none.dat"), "WAIT_FILE_POLLINT", "50",
				"WAIT_FILE_TIMEOUT", "400"));
		assertTrue(d.ok, d.log);
		assertEquals("0", d.var("Timeout/FILE_NB"));
		assertTrue(System.currentTimeMillis() - start >= 400);
		// With neither a folder nor a file to watch, the action fails.
		d = run(act("NoTarget", "FileWaitActionCodeI", "WAIT_FILE_INCLUDES", "*.dat"));
		assertFalse(d.ok);
	}

	@Test
	void fileWaitFeedsTheFilesFoundToItsTarget() throws Exception {
		file("w/a.dat", "a");
		file("w/b.dat", "b");
		// WAIT_FILE_NB_FILES "-1" takes the files already present. Copy and Check each run once
		// per file found, reading the file's folder, name and FILE_ID from the source row.
		Deliveries d = Deliveries.run("<delivery name='files'>"
				+ act("Wait", "FileWaitActionCodeI", "WAIT_FILE_DIR", p("w"), "WAIT_FILE_NB_FILES", "-1", "WAIT_FILE_POLLINT", "50")
				+ "<action name='Copy' class='FileCopyActionCodeI' source='Wait'>"
				+ "<parameter name='FILE_FROM_FILE'>:{FILE_FROM_DIR}:/:{FILE_FROM_FILE}:</parameter>"
				+ "<parameter name='FILE_TO_FILE'>" + p("got") + "/:{FILE_ID}:-:{FILE_FROM_FILE}:</parameter>"
				+ "</action><action name='Check' class='FileWaitActionCodeI' source='Wait'>"
				+ "<parameter name='WAIT_FILE_DIR'>:{FILE_FROM_DIR}:</parameter>"
				+ "<parameter name='WAIT_FILE_INCLUDES'>:{FILE_FROM_FILE}:</parameter></action></delivery>");
		assertTrue(d.ok, d.log);
		assertEquals("2", d.var("Copy/FILE_NB"));
		assertEquals("2", d.var("Check/FILE_NB"));
		List<String> got = new ArrayList<String>(List.of(dir.resolve("got").toFile().list()));
		got.sort(null);
		// FILE_ID numbers the files 1 and 2, but the order is not fixed, so either pairing is
		// accepted.
		assertTrue(got.equals(List.of("1-a.dat", "2-b.dat")) || got.equals(List.of("1-b.dat", "2-a.dat")), got.toString());
	}

	@Test
	void connectedActionsRecordTheirFiles() throws Exception {
		file("src/a.txt", "A");
		String url = "jdbc:h2:mem:files" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
		// Both actions name the H2 connection, so each records its file operation in
		// IND_SESSION_FILE_OP_LST in that database.
		Deliveries d = Deliveries.runOnH2(url, act("Copy", "FileCopyActionCodeI", "SQL_CONNECTION", "H2", "FILE_FROM_DIR", p("src"), "FILE_TO_DIR", p("out"))
				+ act("Del", "FileDeleteActionCodeI", "SQL_CONNECTION", "H2", "DEL_FILE", p("out/a.txt")));
		assertTrue(d.ok, d.log);
		List<String> rows = Deliveries.rows(url, "select ACT_NAME, FILE_ID, FILE_OPERATION, FILE_FROM_FILE,"
				+ " FILE_TO_DIR, FILE_SIZE from IND_SESSION_FILE_OP_LST order by ACT_NAME");
		String out = new File(p("out")).getCanonicalPath();
		// Rows come back as "|"-joined columns, with a null shown as "null". The copy's target
		// folder is compared in canonical form. Delete has no target folder.
		assertEquals(List.of("Copy|1|Copy|a.txt|" + out + "|1", "Del|1|Delete|a.txt|null|1"), rows);
	}

	@Test
	void concatenateDropsFootersEvenOfEmptyFiles() throws Exception {
		file("f/1.csv", "r1\nF;\n");
		file("f/2.csv", "");
		file("f/3.csv", "r3\nF;\n");
		Deliveries d = run(act("Cat", "FileConcatActionCodeI", "IN_FILE_MASK", p("f/*.csv"), "OUT_FILE_NAME",
				p("f.out"), "FOOTER_SIZE", "3", "FILE_SORT_ORDER", "alphabetical - ascending"));
		assertTrue(d.ok, d.log);
		assertEquals("r1\nr3\nF;\n", read("f.out"));
	}
}
