/*
 * Builds a minimal home containing conf/table/Table.xml and conf/servlet/servlet.json, runs
 * APIJSONGenerator in its own JVM with -Dhome, and reads the data_json files it writes. Each
 * servlet entry whose key names a table gets a file named after the key, holding the entry's name
 * and handler, the table name, and a fields array derived from the table's columns. Column names
 * come out lower-cased, and each column type is mapped to a type and a display_type.
 */
package com.telbevex.fw.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbevex.fw.JavaProcess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the generator as its user does, on a home made here.
 */
public class APIJSONGeneratorTest {

	@TempDir
	Path home;

	@Test
	public void writesOneFilePerServletEntry() throws Exception {
		Files.createDirectories(home.resolve("conf/table"));
		Files.createDirectories(home.resolve("conf/servlet/data_json"));
		// Column names and the foreign table are written in mixed or upper case, so the lower-case
		// output shows they are converted. item refers to store through StoreId.
		Files.writeString(home.resolve("conf/table/Table.xml"), "<tables>\n"
				+ "<table name=\"store\"><column name=\"Id\"><column-type>LONG</column-type><primary-key>true</primary-key></column>"
				+ "<column name=\"Title\"><column-type>STRING</column-type><size>40</size></column></table>\n"
				+ "<table name=\"item\"><column name=\"Qty\"><column-type>INTEGER</column-type></column>"
				+ "<column name=\"Open\"><column-type>BOOLEAN</column-type></column>"
				+ "<column name=\"StoreId\"><column-type>LONG</column-type><foreign-table>STORE</foreign-table>"
				+ "<foreign-column>ID</foreign-column></column></table>\n</tables>\n");
		// store's name "shop" differs from its key, which shows the name comes from the entry and
		// not from the table.
		Files.writeString(home.resolve("conf/servlet/servlet.json"),
				"{\"store\":{\"handler\":\"StoreHandler\",\"name\":\"shop\"},\"item\":{\"handler\":\"ItemHandler\",\"name\":\"item\"},"
						+ "\"till\":{\"handler\":\"TillHandler\",\"name\":\"till\"}}");
		// till has no table in Table.xml: its hand-made file stays, and the other entries are written
		Files.writeString(home.resolve("conf/servlet/data_json/till.json"), "{\"name\":\"till\"}");

		Process generator = JavaProcess.start(home, "com.telbevex.fw.util.APIJSONGenerator", home.resolve("console.txt"));
		// The generator has to exit by itself within 60 seconds.
		assertTrue(generator.waitFor(60, TimeUnit.SECONDS));
		assertEquals("{\"name\":\"till\"}", Files.readString(home.resolve("conf/servlet/data_json/till.json")));

		String storeText = Files.readString(home.resolve("conf/servlet/data_json/store.json"));
		// Checks pretty-printing with a two-space indent, not only the content.
		assertTrue(storeText.contains("\n  \"fields\" : ["), storeText);
		JSONObject store = new JSONObject(storeText);
		assertEquals("shop", store.getString("name"));
		assertEquals("store", store.getString("table"));
		assertEquals("StoreHandler", store.getString("handler"));
		JSONArray fields = store.getJSONArray("fields");
		// similar ignores key order. The flags are the strings "true" and "false". A LONG primary
		// key gives type long, display_type number and listview true.
		assertTrue(new JSONObject("{\"display_type\":\"number\",\"readonly\":\"false\",\"column\":\"id\",\"name\":\"id\","
				+ "\"type\":\"long\",\"listview\":\"true\"}").similar(fields.getJSONObject(0)), fields.toString());
		assertEquals("text", fields.getJSONObject(1).getString("display_type"));
		assertEquals("string", fields.getJSONObject(1).getString("type"));

		fields = new JSONObject(Files.readString(home.resolve("conf/servlet/data_json/item.json"))).getJSONArray("fields");
		assertEquals(3, fields.length());
		assertEquals("number", fields.getJSONObject(0).getString("display_type"));
		assertEquals("boolean", fields.getJSONObject(1).getString("display_type"));
		// Only the foreign-key column gets a reference, which is the lower-cased foreign table
		// name.
		assertFalse(fields.getJSONObject(1).has("reference"));
		assertEquals("store", fields.getJSONObject(2).getString("reference"));
		assertEquals("storeid", fields.getJSONObject(2).getString("column"));
	}
}
