/*
 * Runs a caller-supplied SQL query and turns each result row into a {"name","value"} JSON pair
 * read from two named columns. The pairs are returned as an array under the key "dashboard", and
 * an empty result gives an empty array. Any failure is rethrown as RuntimeException.
 */
package com.telbevex.fw.db.operation.row;

import com.telbevex.fw.db.operation.connection.DBConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashBoardRow {

	private String query;

	private String name_column;

	private String value_column;

	public DashBoardRow(String query_str, String name_column, String value_column) {
		this.query = query_str;
		this.name_column = name_column;
		this.value_column = value_column;
	}

	public JSONObject getRows() {
		JSONObject obj = new JSONObject();
		Connection conn = null;
		Statement stmt = null;
		try {

			conn = DBConnection.getInstance();
			stmt = conn.createStatement();
			JSONArray arr = new JSONArray();
			ResultSet rs = stmt.executeQuery(query);
			while (rs.next()) {
				JSONObject row = new JSONObject();
				// A SQL NULL name leaves the "name" key out, because org.json's put drops null
				// values.
				row.put("name", rs.getString(name_column));
				// getLong returns 0 for SQL NULL, so a missing value appears as 0.
				row.put("value", rs.getLong(value_column));
				arr.put(row);
			}
			obj.put("dashboard", arr);

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			DBConnection.close(stmt);
		}
		return obj;
	}

}
