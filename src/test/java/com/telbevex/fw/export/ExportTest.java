/*
 * Runs the PDF, CSV and HTML exporters on the customer.jasper template with two rows built here.
 * Each test checks the text written to a file in a per-test folder, and that this process no
 * longer holds the template open afterwards. The rows use lower-case field keys, while columns
 * supplies the header titles in output order. A missing template must surface as a
 * RuntimeException. A CSVExporter given an HttpServletResponse must send the CSV as a download
 * instead of writing a file.
 */
package com.telbevex.fw.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fills home/conf/reports/jasper/customer.jasper (server_path is home/) with rows made here.
 */
public class ExportTest {

	/**
	 * A fresh folder for each test; the exporters get it with a trailing slash because the file
	 * name is appended to this string.
	 */
	@TempDir
	Path dir;

	private final List<String> columns = Arrays.asList("Id", "Name", "City", "Age");

	private List<Map<String, ?>> rows() {
		List<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();
		rows.add(row(1L, "Ann", "Oslo", 31L));
		rows.add(row(2L, "Bo", "Lund", 45L));
		return rows;
	}

	private Map<String, ?> row(long id, String name, String city, long age) {
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("id", id);
		row.put("name", name);
		row.put("city", city);
		row.put("age", age);
		return row;
	}

	/** Whether this process still holds the template open: one of its file descriptors names it. */
	private boolean templateOpen() throws Exception {
		// Works only on Linux, where /proc/self/fd lists this process's open descriptors as links
		// to their targets.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).endsWith("customer.jasper");
				} catch (Exception closed) {
					return false;
				}
			});
		}
	}

	@Test
	public void writesPdf() throws Exception {
		// The file is named after the title plus .pdf.
		new PDFExporter(dir + "/", "Customers", "customer.jasper", columns, rows()).export();
		assertFalse(templateOpen());
		// Page 1 must contain the title, every header and every value, with numbers as printed.
		String text = new PdfTextExtractor(new PdfReader(dir.resolve("Customers.pdf").toString())).getTextFromPage(1);
		for (String value : Arrays.asList("Customers", "Id", "Name", "City", "Age", "Ann", "Oslo", "31", "Bo", "Lund", "45")) {
			assertTrue(text.contains(value), value + " in " + text);
		}
	}

	@Test
	public void writesCsv() throws Exception {
		new CSVExporter(dir + "/", "customers", "customer.jasper", columns, rows()).export();
		assertFalse(templateOpen());
		String csv = Files.readString(dir.resolve("customers.csv"));
		assertTrue(csv.startsWith("Id,Name,City,Age"), csv);
		assertTrue(csv.contains("1,Ann,Oslo,31"), csv);
		assertTrue(csv.contains("2,Bo,Lund,45"), csv);
	}

	@Test
	public void writesHtml() throws Exception {
		new HTMLExporter(dir + "/", "customers", "customer.jasper", columns, rows()).export();
		assertFalse(templateOpen());
		String html = Files.readString(dir.resolve("customers.html"));
		for (String value : Arrays.asList("Name", "City", "Ann", "Oslo", "Lund", "45")) {
			// Matching between > and < checks each value as the whole text of an element rather
			// than part of the markup.
			assertTrue(html.contains(">" + value + "<"), value);
		}
	}

	@Test
	public void reportsAMissingTemplate() {
		assertThrows(RuntimeException.class, () -> new PDFExporter(dir + "/", "x", "missing.jasper", columns, rows()).export());
		assertThrows(RuntimeException.class, () -> new CSVExporter(dir + "/", "x", "missing.jasper", columns, rows()).export());
		assertThrows(RuntimeException.class, () -> new HTMLExporter(dir + "/", "x", "missing.jasper", columns, rows()).export());
	}

	@Test
	public void sendsADownload() throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Collects the written bytes in memory. isReady is always true and the listener is
		// ignored, because the writes block.
		ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
		// A dynamic proxy stands in for the response: it records the content type and headers and
		// hands out the collecting stream. Every other method returns null, so the exporter must
		// call nothing that returns a primitive.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "setContentType":
						headers.put("Content-Type", (String) args[0]);
						return null;
					case "setHeader":
						headers.put((String) args[0], (String) args[1]);
						return null;
					case "getOutputStream":
						return out;
					default:
						return null;
					}
				});
		// An empty path together with a response sends the export to the response and writes no
		// file.
		new CSVExporter("", "customers", "customer.jasper", columns, rows(), response).export();
		assertEquals("application/csv", headers.get("Content-Type"));
		assertEquals("attachment;filename=customers.csv", headers.get("Content-Disposition"));
		assertTrue(body.toString(StandardCharsets.UTF_8).contains("1,Ann,Oslo,31"), body.toString(StandardCharsets.UTF_8));
	}
}
