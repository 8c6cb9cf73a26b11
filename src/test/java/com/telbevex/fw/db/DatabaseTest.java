/*
 * Tests the framework's query classes directly against PostgreSQL through the shared DBConnection,
 * on a scratch table that createTable recreates before each test and dropTable removes after it,
 * so no test depends on another's rows or order. Rows are written through Insert, Update and Copy,
 * or through raw SQL where a test needs columns the insert helper leaves null. The tests check
 * both the SQL text that Select and Condition build and the Java types that come back for each
 * column: Long for BIGINT, Integer for INTEGER, Boolean for BOOLEAN and BigDecimal for NUMERIC.
 */
package com.telbevex.fw.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbevex.fw.db.operation.connection.DBConnection;
import com.telbevex.fw.db.operation.query.Copy;
import com.telbevex.fw.db.operation.query.Delete;
import com.telbevex.fw.db.operation.query.Drop;
import com.telbevex.fw.db.operation.query.Insert;
import com.telbevex.fw.db.operation.query.Select;
import com.telbevex.fw.db.operation.query.Sum;
import com.telbevex.fw.db.operation.query.Update;
import com.telbevex.fw.db.operation.row.DashBoardRow;
import com.telbevex.fw.db.operation.row.OrderBy;
import com.telbevex.fw.db.operation.row.ReportRow;
import com.telbevex.fw.db.operation.row.Row;
import com.telbevex.fw.db.operation.table.Condition;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The query layer against the PostgreSQL of db_connection.conf (server_path is home/), on a table
 * each test makes and drops.
 */
public class DatabaseTest {

	private static final String TABLE = "fwtest_item";

	@BeforeEach
	public void createTable() throws Exception {
		// Dropping first clears a table left by a run that stopped before dropTable.
		DBConnection.getInstance().createStatement().execute("DROP TABLE IF EXISTS " + TABLE);
		DBConnection.getInstance().createStatement().execute("CREATE TABLE " + TABLE
				+ " (id BIGINT, name VARCHAR(50), qty INTEGER, active BOOLEAN, machineid BIGINT, time BIGINT, price NUMERIC(8,2))");
	}

	@AfterEach
	public void dropTable() throws Exception {
		DBConnection.getInstance().createStatement().execute("DROP TABLE IF EXISTS " + TABLE);
	}

	/**
	 * Sets only id, name and qty; active, machineid, time and price stay null unless a test sets
	 * them.
	 */
	private void insert(long id, String name, int qty) throws Exception {
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("id", id);
		row.put("name", name);
		row.put("qty", qty);
		new Insert(TABLE, row).insert();
	}

	@Test
	public void writesAndReadsRows() throws Exception {
		// The apostrophe checks that Insert quotes string values.
		insert(1, "O'Brien", 5);
		insert(2, "Lee", 7);
		// Raw SQL sets active, so the read below shows that a BOOLEAN comes back as a Boolean.
		DBConnection.getInstance().createStatement().execute("UPDATE " + TABLE + " SET active = true");

		Select byId = new Select(TABLE);
		byId.setCondition(new Condition("id", 1L, "="));
		// getRow gives the first matching row keyed by column name: BIGINT id as 1L and INTEGER
		// qty as 5.
		HashMap<String, Object> row = new Row(byId).getRow();
		assertEquals(1L, row.get("id"));
		assertEquals("O'Brien", row.get("name"));
		assertEquals(5, row.get("qty"));
		assertEquals(true, row.get("active"));

		Select ordered = new Select(TABLE, "name");
		ordered.addColumn("qty");
		ordered.setOrderBy("id", OrderBy.ASC);
		// Each Row is built anew from the same Select, so one Select can be read several times.
		assertEquals(2, new Row(ordered).getRows().size());
		// getRowsAsList gives each row as a list in select-column order, name then qty;
		// getRowAsList gives the first column of each row.
		assertEquals(Arrays.asList(Arrays.asList("O'Brien", 5), Arrays.asList("Lee", 7)), new Row(ordered).getRowsAsList());
		assertEquals(Arrays.asList("O'Brien", "Lee"), new Row(ordered).getRowAsList());

		Select count = new Select(TABLE);
		count.setCount(true);
		count.setCountColumn("id");
		// count(id) over two rows comes back as the Long 2.
		assertEquals(2L, new Row(count).getValue());

		Update update = new Update(TABLE);
		HashMap<String, Object> change = new HashMap<String, Object>();
		change.put("name", "Lee's");
		change.put("qty", 8);
		update.updateRow(change);
		update.setCondition(new Condition("id", 2L, "="));
		// The condition limits the change to id 2; the select by the new name then checks that
		// "Lee's" was quoted and stored intact.
		update.update();
		Select lee = new Select(TABLE);
		lee.setCondition(new Condition("name", "Lee's", "="));
		assertEquals(8, new Row(lee).getRow().get("qty"));

		new Delete(TABLE, new Condition("id", 1L, "=")).delete();
		// byId still asks for id 1, which is now deleted.
		assertFalse(new Row(byId).isAvailable());
		assertTrue(new Row(lee).isAvailable());
	}

	@Test
	public void writesDoublesBooleansAndNulls() throws Exception {
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("id", 1L);
		// A null value is written as SQL NULL and read back as null.
		row.put("name", null);
		row.put("active", true);
		// A Java double stored in NUMERIC(8,2) comes back as a BigDecimal with scale 2, so 2.5
		// reads as 2.50; BigDecimal.equals compares scale, which is why the expected value is
		// "2.50".
		row.put("price", 2.5);
		row.put("qty", 4);
		new Insert(TABLE, row).insert();
		Select select = new Select(TABLE, "name");
		select.addColumn("price");
		select.addColumn("qty");
		assertEquals(Arrays.asList(Arrays.asList(null, new BigDecimal("2.50"), 4)), new Row(select).getRowsAsList());
		// getValue gives the first column of the first row.
		assertEquals(new BigDecimal("2.50"), new Row(new Select(TABLE, "price")).getValue());

		HashMap<String, Object> change = new HashMap<String, Object>();
		change.put("active", false);
		change.put("price", null);
		change.put("name", "pen");
		// With no condition every row is updated, and the table holds one. Setting price to null
		// writes NULL.
		new Update(TABLE, change).update();
		assertEquals(false, new Row(new Select(TABLE)).getRow().get("active"));
		assertEquals(Arrays.asList(Arrays.asList("pen", null, 4)), new Row(select).getRowsAsList());
	}

	@Test
	public void reportsQueryFailures() {
		// The table does not exist, so each reader has to turn the SQL error into a
		// RuntimeException rather than return an empty result.
		Select missing = new Select("fwtest_missing");
		assertThrows(RuntimeException.class, () -> new Row(missing).getRows());
		assertThrows(RuntimeException.class, () -> new DashBoardRow(missing.getQuery(), "name", "count").getRows());
		assertThrows(RuntimeException.class, () -> new ReportRow(missing).getRowsForExport(new HashMap<Long, String>()));
	}

	@Test
	public void conditionsAndSelectClauses() throws Exception {
		Condition condition = new Condition("name", "it's", "=").and(new Condition("qty", 3, ">")).or(new Condition("id", 9L, "<>"));
		// Conditions chain left to right, each term in its own parentheses, and the single quote
		// is doubled: it's becomes 'it''s'.
		assertEquals("(name='it''s') AND (qty>3) OR (id<>9)", condition.getCriteria());
		condition = new Condition("id", 1L, "=").and(new Condition("qty", 3, ">").or(new Condition("qty", 1, "<")));
		// A Condition built with or and then passed to and keeps its own outer parentheses, so
		// nesting follows how the objects were built.
		assertEquals("(id=1) AND ((qty>3) OR (qty<1))", condition.getCriteria());

		Select select = new Select(TABLE);
		// A raw string condition and a Condition object are joined with AND in call order.
		select.setCondition("qty > 1");
		// The string "true" is quoted as 'true', which PostgreSQL accepts for a boolean column.
		select.setCondition(new Condition("active", "true", "="));
		select.setOrderBy("qty", OrderBy.DESC);
		select.setLimit(2);
		select.setOffset(1L);
		assertEquals("SELECT * FROM " + TABLE + " WHERE qty > 1 AND (active='true') ORDER BY qty DESC LIMIT 2 OFFSET 1",
				select.getQuery());

		for (int i = 1; i <= 5; i++) {
			insert(i, "n" + i, i);
		}
		// active is false only for id 4.
		DBConnection.getInstance().createStatement().execute("UPDATE " + TABLE + " SET active = (id <> 4)");
		// qty > 1 and active: 5, 3, 2; offset 1, limit 2: 3, 2
		List<HashMap<String, Object>> rows = new Row(select).getRows();
		assertEquals(Arrays.asList(3, 2), Arrays.asList(rows.get(0).get("qty"), rows.get(1).get("qty")));

		Select grouped = new Select(TABLE, "active");
		grouped.setGroupBy("active");
		grouped.setOrderBy("active", OrderBy.ASC);
		// PostgreSQL sorts false before true; grouping leaves one row for each value.
		assertEquals(Arrays.asList(false, true), new Row(grouped).getRowAsList());
	}

	@Test
	public void sumsForTheDashboard() throws Exception {
		insert(1, "a", 5);
		insert(2, "b", 5);
		insert(3, "c", 2);
		Sum sum = new Sum(TABLE, "qty");
		sum.setCondition(new Condition("id", 0L, ">"));
		JSONObject dashboard = new DashBoardRow(sum.getQuery(), "qty", "count").getRows();
		// qty 5 appears twice and 2 once, so the sums per qty are 10 and 2. Each entry has the qty
		// as a string name and the sum as value, and the expected order is 5 and then 2.
		assertEquals("{\"dashboard\":[{\"name\":\"5\",\"value\":10},{\"name\":\"2\",\"value\":2}]}", dashboard.toString());
	}

	@Test
	public void readsRowsForReports() throws Exception {
		// A fixed epoch-millisecond value, so the raw export value and the formatted UI value can
		// both be checked.
		long time = 1700000000000L;
		DBConnection.getInstance().createStatement().execute("INSERT INTO " + TABLE
				+ " (id, name, machineid, time, price) VALUES (1, 'scan', 7, " + time + ", 2.75)");
		HashMap<Long, String> machines = new HashMap<Long, String>();
		machines.put(7L, "Till 7");
		Select select = new Select(TABLE, "name");
		select.addColumn("machineid");
		select.addColumn("time");
		select.addColumn("price");

		// The export keeps time as the raw long and adds machinename, looked up in the map by
		// machineid 7.
		List<Map<String, ?>> export = new ReportRow(select).getRowsForExport(machines);
		assertEquals(1, export.size());
		assertEquals("scan", export.get(0).get("name"));
		assertEquals("Till 7", export.get(0).get("machinename"));
		assertEquals(time, export.get(0).get("time"));
		assertEquals(new BigDecimal("2.75"), export.get(0).get("price"));

		JSONArray ui = new ReportRow(select).getRowsForUI(machines);
		assertEquals("Till 7", ui.getJSONObject(0).getString("machinename"));
		// The expected string is built with the same pattern in the same default time zone, so it
		// matches wherever the test runs.
		assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(time), ui.getJSONObject(0).getString("time"));
	}

	@Test
	public void copiesADelimitedFile() throws Exception {
		// createTempFile makes an owner-only file on POSIX by default, so the file is made
		// readable by others for a reader running as another user.
		Path file = Files.createTempFile("fwtest", ".txt", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-r--r--")));
		Files.writeString(file, "1|pen|4\n2|ink|9\n");
		// Columns are listed in file order, and the pipe is the delimiter.
		new Copy(TABLE, "id,name,qty", file.toString(), "|").copy();
		Files.delete(file);
		Select select = new Select(TABLE, "name");
		select.setOrderBy("qty", OrderBy.ASC);
		// Ordering by qty (4, then 9) gives pen before ink.
		assertEquals(Arrays.asList("pen", "ink"), new Row(select).getRowAsList());
	}

	@Test
	public void dropsATable() {
		// After the drop, pg_tables no longer lists the table, and dropTable's IF EXISTS keeps
		// cleanup from failing.
		new Drop(TABLE).drop();
		Select tables = new Select("pg_tables", "tablename");
		tables.setCondition(new Condition("tablename", TABLE, "="));
		assertFalse(new Row(tables).isAvailable());
	}
}
