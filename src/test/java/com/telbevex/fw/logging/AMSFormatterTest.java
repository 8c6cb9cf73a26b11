/*
 * Formats one WARNING record with fixed fields and checks the exact line: date and time split by "
 * ! ", then logger, method, level, thread id and message, each inside "[ ]", ending in a newline.
 */
package com.telbevex.fw.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

public class AMSFormatterTest {

	@Test
	public void formatsARecord() throws Exception {
		LogRecord record = new LogRecord(Level.WARNING, "disk full");
		record.setLoggerName("com.telbevex.store");
		record.setSourceMethodName("save");
		// The time is parsed in the default time zone, so the formatted text matches wherever the
		// test runs.
		record.setMillis(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse("05-03-2026 14:07:09").getTime());
		record.setThreadID(12);
		assertEquals("[ 05-03-2026 ! 14:07:09 ][ com.telbevex.store ][ save ][ WARNING ][ 12 ][ disk full ]\n",
				new AMSFormatter().format(record));
	}
}
