/*
 * Turns each queued map of column-to-value pairs into its own UPDATE statement on the same table,
 * and runs the statements in order on one Statement. All the statements share one optional
 * Condition, and without it each statement applies to every row of the table. Values are written
 * as SQL literals. A SQLException stops the loop and reaches the caller unwrapped, after the
 * earlier statements have already run.
 */
package com.telbevex.fw.db.operation.query;

import com.telbevex.fw.db.operation.connection.DBConnection;
import com.telbevex.fw.db.operation.table.Condition;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class Update {

	private String table;

	private Condition condition;

	/**
	 * Each map becomes one SET list; updateRow appends another map rather than replacing the
	 * previous one.
	 */
	private List<HashMap<String, Object>> rows;

	public Update(String table) {
		this.table = table;
		this.condition = null;
		this.rows = new ArrayList<HashMap<String, Object>>();
	}

	public Update(String table, HashMap<String, Object> row) {
		this.condition = null;
		this.table = table;
		this.rows = new ArrayList<HashMap<String, Object>>();
		this.rows.add(row);
	}

	public void updateRow(HashMap<String, Object> row) {
		this.rows.add(row);
	}

	/**
	 * The condition applies to every queued map, not only to the most recent one.
	 */
	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public void update() throws SQLException {
		Connection conn = DBConnection.getInstance();

		Statement stmt = conn.createStatement();

		try {
			for (int i = 0; i < this.rows.size(); i++) {
				StringBuffer updateBuffer = new StringBuffer();
				HashMap<String, Object> valueMap = rows.get(i);
				Set<String> keySet = valueMap.keySet();
				// Example: {status="ok", n=2} gives "status = 'ok',n = 2" in map order, before the
				// trailing comma is removed.
				for (String key : keySet) {
					updateBuffer.append(key + " = ");
					if (valueMap.get(key) instanceof String)
						// quotes inside the value are doubled so the literal stays closed
						updateBuffer.append("'" + ((String) valueMap.get(key)).replace("'", "''") + "'");
					else // numbers, booleans and null are written as they print
						updateBuffer.append(valueMap.get(key));
					updateBuffer.append(",");
				}

				// An empty map leaves the buffer empty, and this charAt(-1) check then throws
				// StringIndexOutOfBoundsException.
				if (updateBuffer.charAt(updateBuffer.length() - 1) == ',') {
					updateBuffer.deleteCharAt(updateBuffer.length() - 1);
				}

				String sql = "UPDATE " + table + " SET " + updateBuffer.toString();
				if (this.condition != null) {
					sql += " WHERE " + condition.getCriteria();
				}
				stmt.executeUpdate(sql);
			}
		} finally {
			// Only the statement is handed to DBConnection.close; the connection is left as it was
			// obtained.
			DBConnection.close(stmt);
		}
	}
}
