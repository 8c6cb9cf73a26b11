package com.telbevex.fw.db.operation.row;

import com.telbevex.fw.db.operation.connection.DBConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashBoardRow {

	private String query;

	private String col1;

	private String col2;

	public DashBoardRow(String query_str, String column1, String column2) {
		this.query = query_str;
		this.col1 = column1;
		this.col2 = column2;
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
				row.put("name", rs.getString(col1));
				row.put("value", rs.getLong(col2));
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
