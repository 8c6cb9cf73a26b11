/*
 * Runs a Select and converts each result row into a map keyed by lower-cased column name, either
 * as plain maps for export or as JSON objects for display. A column named machineid, in any case,
 * is replaced by a machinename entry looked up in the caller's id-to-name map. The UI variant also
 * formats a column named time from epoch milliseconds into day-month-year text. Other columns are
 * read according to their JDBC type: text and timestamps as strings, decimal kinds as driver
 * objects, and everything else as long.
 */
package com.telbevex.fw.db.operation.row;

import com.telbevex.fw.db.operation.connection.DBConnection;
import com.telbevex.fw.db.operation.query.Select;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportRow {

	/**
	 * The query text is rebuilt from this Select on each call, so changes made to it between calls
	 * take effect.
	 */
	private Select select;

	/**
	 * Day-month-year with 24-hour time, applied in the JVM's default time zone.
	 */
	private static String pattern = "dd-MM-yyyy HH:mm:ss";

	// SimpleDateFormat is not thread-safe, so each thread formats with its own.
	private static ThreadLocal<SimpleDateFormat> simpleDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern));

	public ReportRow(Select select_qry) {
		this.select = select_qry;
	}

	/**
	 * Map keys are machine ids; an id missing from the map gives a null machinename, and a NULL
	 * machineid is looked up as 0.
	 */
	public List<Map<String, ?>> getRowsForExport(HashMap<Long, String> map) {
		List<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DBConnection.getInstance();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(select.getQuery());
			ResultSetMetaData rsmd = rs.getMetaData();
			int colcount = rsmd.getColumnCount();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (int j = 1; j <= colcount; j++) {
					String colname = rsmd.getColumnName(j);
					if ("machineid".equals(colname.toLowerCase())) {
						Long machineId = rs.getLong(colname);
						String machine_name = map.get(machineId);
						row.put("machinename", machine_name);
					} else {
						int type = rsmd.getColumnType(j);
						if (type == Types.VARCHAR || type == Types.CHAR || type == Types.TIMESTAMP) {
							// TIMESTAMP columns are stored as the driver's string form rather than
							// as a date object.
							row.put(colname.toLowerCase(), rs.getString(colname));
						} else if (type == Types.NUMERIC || type == Types.DECIMAL || type == Types.DOUBLE || type == Types.REAL) {
							// getObject keeps whatever numeric object the driver returns, so
							// fractional digits are not forced into a long.
							row.put(colname.toLowerCase(), rs.getObject(colname));
						} else {
							// Every remaining type goes through getLong, where SQL NULL becomes 0.
							row.put(colname.toLowerCase(), rs.getLong(colname));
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
	 * Produces the same entries as getRowsForExport, except for the time column; because org.json
	 * drops null values, an unmatched machine id leaves machinename out of the object.
	 */
	public JSONArray getRowsForUI(HashMap<Long, String> map) {
		JSONArray arr = new JSONArray();
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DBConnection.getInstance();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(select.getQuery());
			ResultSetMetaData rsmd = rs.getMetaData();
			int colcount = rsmd.getColumnCount();
			while (rs.next()) {
				JSONObject obj = new JSONObject();
				for (int j = 1; j <= colcount; j++) {
					String colname = rsmd.getColumnName(j);
					if ("machineid".equals(colname.toLowerCase())) {
						Long machineId = rs.getLong(colname);
						String machine_name = map.get(machineId);
						obj.put("machinename", machine_name);
					} else if ("time".equals(colname.toLowerCase())) {
						String time = simpleDateFormat.get().format(new Date(rs.getLong(colname)));
						obj.put("time", time);
					} else {
						int type = rsmd.getColumnType(j);
						if (type == Types.VARCHAR || type == Types.CHAR || type == Types.TIMESTAMP) {
							obj.put(colname.toLowerCase(), rs.getString(colname));
						} else if (type == Types.NUMERIC || type == Types.DECIMAL || type == Types.DOUBLE || type == Types.REAL) {
							obj.put(colname.toLowerCase(), rs.getObject(colname));
						} else {
							obj.put(colname.toLowerCase(), rs.getLong(colname));
						}
					}
				}
				arr.put(obj);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			DBConnection.close(stmt);
		}
		return arr;
	}

}
