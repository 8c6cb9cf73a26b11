/*
 * Removes rows from one table by building a DELETE statement, with a WHERE clause added only when
 * a Condition was supplied. With no condition, every row of the table is removed. Any failure is
 * rethrown as RuntimeException, and only the statement is handed to DBConnection.close.
 */
package com.telbevex.fw.db.operation.query;

import com.telbevex.fw.db.operation.connection.DBConnection;
import com.telbevex.fw.db.operation.table.Condition;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class Delete {

	private String table;
	private Condition condition;

	public Delete(String table) {
		this.table = table;
		this.condition = null;
	}

	public Delete(String table, Condition condition) {
		this.table = table;
		this.condition = condition;
	}

	public void delete() {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBConnection.getInstance();
			String sql = "DELETE FROM " + table;
			if (condition != null) {
				// The criteria text goes into the SQL exactly as getCriteria returns it.
				sql += " WHERE " + condition.getCriteria();
			}
			stmt = conn.prepareStatement(sql);
			stmt.executeUpdate();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			DBConnection.close(stmt);
		}
	}
}
