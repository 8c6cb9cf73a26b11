/*
 * Formats each java.util.logging record as one line of bracketed fields: timestamp, logger name,
 * source method, level, thread id and the localized, parameter-filled message, ending with a
 * newline.
 */
package com.telbevex.fw.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class AMSFormatter extends Formatter {

	public AMSFormatter() {
		super();
	}

	@Override
	public String format(LogRecord record) {

		StringBuffer strbuf = new StringBuffer();
		strbuf.append("[ " + getDate(record.getMillis()) + " ]");
		strbuf.append("[ " + record.getLoggerName() + " ]");
		strbuf.append("[ " + record.getSourceMethodName() + " ]");
		strbuf.append("[ " + record.getLevel() + " ]");
		strbuf.append("[ " + record.getThreadID() + " ]");
		strbuf.append("[ " + formatMessage(record) + " ]");
		strbuf.append("\n");

		return strbuf.toString();
	}

	private String getDate(long millis) {

		// The pattern puts a literal '!' between the day-first date and the 24-hour time.
		SimpleDateFormat date_format = new SimpleDateFormat("dd-MM-yyyy ! HH:mm:ss");
		Date resultdate = new Date(millis);
		return date_format.format(resultdate);
	}
}
