/*
 * Runs a Select through a plain Statement and returns its results in several shapes: every row as
 * a map or a list, the first row as a map, the first column of every row, a single value, or just
 * whether any row exists. Each method creates its own statement, rethrows any failure as
 * RuntimeException, and hands the statement to DBConnection.close. Column values are read
 * according to their JDBC type. The map-shaped methods skip columns of unlisted types, while the
 * list-shaped ones keep them through getObject.
 */
package com.telbevex.fw.db.operation.row;

import com.telbevex.fw.db.operation.connection.DBConnection;
import com.telbevex.fw.db.operation.query.Select;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Row {

	/**
	 * The query text is rebuilt from this Select on each call.
	 */
	private Select select;

	public Row(Select select_qry) {
		this.select = select_qry;
	}

	/**
	 * Map keys are column names exactly as the metadata reports them, not lower-cased. Only
	 * string, timestamp, BIGINT, INTEGER and boolean columns are stored; columns of any other
	 * type, such as NUMERIC or DATE, are left out of the map entirely.
	 */
	public List<HashMap<String, Object>> getRows() {
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DBConnection.getInstance();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(select.getQuery());
			ResultSetMetaData rsmd = rs.getMetaData();
			int colcount = rsmd.getColumnCount();
			while (rs.next()) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				for (int j = 1; j <= colcount; j++) {
					String colname = rsmd.getColumnName(j);
					int type = rsmd.getColumnType(j);
					if (type == Types.VARCHAR || type == Types.CHAR || type == Types.TIMESTAMP) {
						row.put(colname, rs.getString(colname));
					} else if (type == Types.BIGINT) {
						// getLong and getInt return 0 for SQL NULL, and getBoolean returns false,
						// so nulls in these columns become 0 or false rather than null.
						row.put(colname, rs.getLong(colname));
					} else if (type == Types.INTEGER) {
						row.put(colname, rs.getInt(colname));
					} else {
						if (type == Types.BOOLEAN || type == Types.BIT) {
							row.put(colname, rs.getBoolean(colname));
						}
					}
				}
				rows.add(row);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			DBConnection.close(stmt);
		}
		return rows;
	}

	/**
	 * Each inner list follows the result set's column order, and because unlisted types fall back
	 * to getObject, every row has exactly colcount entries.
	 */
	public List<ArrayList<Object>> getRowsAsList() {
		List<ArrayList<Object>> result = new ArrayList<ArrayList<Object>>();
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DBConnection.getInstance();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(select.getQuery());
			ResultSetMetaData rsmd = rs.getMetaData();
			int colcount = rsmd.getColumnCount();
			while (rs.next()) {
				ArrayList<Object> row = new ArrayList<Object>();
				for (int j = 1; j <= colcount; j++) {
					String colname = rsmd.getColumnName(j);
					int type = rsmd.getColumnType(j);
					if (type == Types.VARCHAR || type == Types.CHAR || type == Types.TIMESTAMP) {
						row.add(rs.getString(colname));
					} else if (type == Types.BIGINT) {
						row.add(rs.getLong(colname));
					} else if (type == Types.INTEGER) {
						row.add(rs.getInt(colname));
					} else {
						if (type == Types.BOOLEAN || type == Types.BIT) {
							row.add(rs.getBoolean(colname));
						} else {
							row.add(rs.getObject(colname));
						}
					}
				}
				result.add(row);
			}
		} catch (SQLException sqlex) {
			throw new RuntimeException(sqlex);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			DBConnection.close(stmt);
		}
		return result;
	}

	/**
	 * Reads only the first row, so an empty result gives an empty map rather than null; columns
	 * are kept or skipped the same way as in getRows.
	 */
	public HashMap<String, Object> getRow() {
		HashMap<String, Object> row = new HashMap<String, Object>();
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DBConnection.getInstance();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(select.getQuery());
			ResultSetMetaData rsmd = rs.getMetaData();
			int colcount = rsmd.getColumnCount();
			if (rs.next()) {
				for (int j = 1; j <= colcount; j++) {
					String colname = rsmd.getColumnName(j);
					int type = rsmd.getColumnType(j);
					if (type == Types.VARCHAR || type == Types.CHAR || type == Types.TIMESTAMP) {
						row.put(colname, rs.getString(colname));
					} else if (type == Types.BIGINT) {
						row.put(colname, rs.getLong(colname));
					} else if (type == Types.INTEGER) {
						row.put(colname, rs.getInt(colname));
					} else {
						if (type == Types.BOOLEAN || type == Types.BIT) {
							row.put(colname, rs.getBoolean(colname));
						}
					}
				}
			}
		} catch (SQLException sqlex) {
			throw new RuntimeException(sqlex);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			DBConnection.close(stmt);
		}
		return row;
	}

	/**
	 * Collects the first column of every row and ignores any other columns; a query returning ids
	 * 5, 7 and 9 gives [5,7,9].
	 */
	public List<Object> getRowAsList() {
		List<Object> row = new ArrayList<Object>();
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DBConnection.getInstance();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(select.getQuery());
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) {
				String colname = rsmd.getColumnName(1);
				int type = rsmd.getColumnType(1);
				if (type == Types.VARCHAR || type == Types.CHAR || type == Types.TIMESTAMP) {
					row.add(rs.getString(colname));
				} else if (type == Types.BIGINT) {
					row.add(rs.getLong(colname));
				} else if (type == Types.INTEGER) {
					row.add(rs.getInt(colname));
				} else {
					if (type == Types.BOOLEAN || type == Types.BIT) {
						row.add(rs.getBoolean(colname));
					} else {
						row.add(rs.getObject(colname));
					}
				}
			}
		} catch (SQLException sqlex) {
			throw new RuntimeException(sqlex);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			DBConnection.close(stmt);
		}
		return row;
	}

	/**
	 * Each row overwrites value, so with several rows the first column of the last row is
	 * returned, and with no rows the result is null.
	 */
	public Object getValue() {
		Object value = null;
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DBConnection.getInstance();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(select.getQuery());
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) {
				String colname = rsmd.getColumnName(1);
				int type = rsmd.getColumnType(1);
				if (type == Types.VARCHAR || type == Types.CHAR || type == Types.TIMESTAMP) {
					value = rs.getString(colname);
				} else if (type == Types.BIGINT) {
					value = rs.getLong(colname);
				} else if (type == Types.INTEGER) {
					value = rs.getInt(colname);
				} else {
					if (type == Types.BOOLEAN || type == Types.BIT) {
						value = rs.getBoolean(colname);
					} else {
						value = rs.getObject(colname);
					}
				}
			}
		} catch (SQLException sqlex) {
			throw new RuntimeException(sqlex);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			DBConnection.close(stmt);
		}
		return value;
	}

	/**
	 * Returns true as soon as one row exists, without reading any column.
	 */
	public boolean isAvailable() {
		boolean isAvailable = false;
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DBConnection.getInstance();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(select.getQuery());
			if (rs.next()) {
				isAvailable = true;
			}
		} catch (SQLException sqlex) {
			throw new RuntimeException(sqlex);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			DBConnection.close(stmt);
		}
		return isAvailable;
	}
}
