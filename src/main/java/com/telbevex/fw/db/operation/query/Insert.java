/*
 * Collects rows as column-to-value maps and turns each map into its own INSERT statement, running
 * them in list order on one Statement. Column names come from the map keys, and values are written
 * as SQL literals. Rows passed to addRow before insert() runs are included. A SQLException stops
 * the loop and reaches the caller unwrapped, after the earlier rows' statements have already been
 * executed.
 */
package com.telbevex.fw.db.operation.query;

import com.telbevex.fw.db.operation.connection.DBConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class Insert {

	private String table;
	/**
	 * Each map is one row whose keys are column names; the maps may hold different key sets.
	 */
	private List<HashMap<String, Object>> rows;

	public Insert(String table) {
		this.rows = new ArrayList<HashMap<String, Object>>();
		this.table = table;
	}

	public Insert(String table, HashMap<String, Object> row) {
		this.rows = new ArrayList<HashMap<String, Object>>();
		this.table = table;
		this.rows.add(row);
	}

	public void addRow(HashMap<String, Object> row) {
		this.rows.add(row);
	}

	public void insert() throws SQLException {
		Connection conn = DBConnection.getInstance();
		Statement stmt = conn.createStatement();
		try {
			for (int i = 0; i < rows.size(); i++) {
				HashMap<String, Object> valueMap = rows.get(i);
				StringBuffer keybuff = new StringBuffer();
				StringBuffer valbuff = new StringBuffer();
				keybuff.append("(");
				valbuff.append("(");
				Set<String> keySet = valueMap.keySet();
				// Keys and values are appended in the same pass over the HashMap, so the column
				// list and the value list line up position by position even though the order
				// itself is unspecified.
				for (String key : keySet) {
					keybuff.append(key);
					if (valueMap.get(key) instanceof String)
						// quotes inside the value are doubled so the literal stays closed
						valbuff.append("'" + ((String) valueMap.get(key)).replace("'", "''") + "'");
					else {
						// numbers, booleans and null are written as they print
						valbuff.append(valueMap.get(key));
					}
					keybuff.append(",");
					valbuff.append(",");
				}
				// Removes the trailing comma; an empty map has none and yields "()" for both
				// lists. For example, {name="O'Neil", age=3} becomes (name,age) values
				// ('O''Neil',3), in whatever order the map yields.
				if (keybuff.charAt(keybuff.length() - 1) == ',') {
					keybuff.deleteCharAt(keybuff.length() - 1);
				}
				if (valbuff.charAt(valbuff.length() - 1) == ',') {
					valbuff.deleteCharAt(valbuff.length() - 1);
				}
				keybuff.append(")");
				valbuff.append(")");

				String sql = "INSERT INTO " + table + " " + keybuff.toString() + " values " + valbuff.toString();
				stmt.executeUpdate(sql);
			
			
			}
		} finally {
			// Only the statement is handed to DBConnection.close; the connection obtained above is
			// left as it is.
			DBConnection.close(stmt);
		}
		
	}

}
