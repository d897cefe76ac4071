/*
 * Checks the line format LOG writes through Logs, and that a null entry writes nothing.
 */
package com.welvedor.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class LOGTest {

	@Test
	public void logAppendsOneEntryAndIgnoresNull() throws Exception {
		Path file = Paths.get(Logs.LOG_FILE);
		// Deleted first because Logs only appends.
		Files.deleteIfExists(file);
		LOG.Log("first");
		LOG.Log(null);
		LOG.Log("second");
		String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		// The -1 limit keeps the empty piece after the last CRLF, so exactly three pieces mean two
		// CRLF-ended entries.
		String[] entries = text.split("\r\n", -1);
		assertEquals(3, entries.length);
		assertEquals("", entries[2]);
		String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}:";
		assertTrue(entries[0], entries[0].matches("\\[I/AndroidCtrl\\(" + time + "\\):\\]first"));
		assertTrue(entries[1], entries[1].matches("\\[I/AndroidCtrl\\(" + time + "\\):\\]second"));
	}
}
