package com.zenriza.engine.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.zenriza.engine.Deliveries;

class JdbcTest {

	@Test
	void readmeExampleCopiesRowsAndCountsThem() throws Exception {
		Deliveries d = Deliveries.run(Files.readString(Path.of("examples/jdbc.deliv")));
		assertTrue(d.ok, d.log);
		assertEquals("3", d.var("Copy/SQL_NB_ROWS"));
		assertEquals("3", d.var("Count/NB_COPIED"));
	}
}
