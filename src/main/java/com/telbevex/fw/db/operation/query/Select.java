/*
 * Accumulates the parts of a SELECT in mutable fields: the column list or a COUNT, conditions,
 * grouping, ordering and paging. These parts are assembled into SQL text only when getQuery() is
 * called, so the setters may be called in any order beforehand. Row and ReportRow execute the text
 * produced here. getColumnList exposes the same column choice as a list instead of text.
 */
package com.telbevex.fw.db.operation.query;

import com.telbevex.fw.db.operation.table.Condition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Select implements SelectQuery {

	private String table;
	private Condition condition;
	/**
	 * Raw condition text, where the empty string means none; when a Condition is also set, both
	 * are joined with AND, with this text first.
	 */
	private String condition_str;
	private List<String> columns;
	/**
	 * When non-empty, this text replaces the whole column list, both in getColumns and in
	 * getColumnList.
	 */
	private String report_col_direct;
	private String group_by_column;
	private String order_by_column;
	/**
	 * Used only when order_by_column is set, and defaults to DESC.
	 */
	private String order_by_type;
	/**
	 * A value of 0 means no LIMIT clause; in the same way, an offset of 0 means no OFFSET clause.
	 */
	private Integer limit;
	private Long offset;
	/**
	 * When true, the column list is ignored and count_column is placed inside COUNT(...) as given.
	 */
	private Boolean count_qry;
	private String count_column;

	public Select(String table) {
		this.condition = null;
		this.condition_str = "";
		this.columns = new ArrayList<String>();
		this.table = table;
		this.report_col_direct = "";
		this.group_by_column = null;
		this.order_by_column = null;
		this.order_by_type = "DESC";
		this.limit = 0;
		this.offset = 0l;
		this.count_qry = false;
		this.count_column = "";
	}

	public Select(String table, String column) {
		this.condition = null;
		this.condition_str = "";
		this.columns = new ArrayList<String>();
		this.table = table;
		this.columns.add(column);
		this.report_col_direct = "";
		this.group_by_column = null;
		this.order_by_column = null;
		this.order_by_type = "DESC";
		this.limit = 0;
		this.offset = 0l;
		this.count_qry = false;
		this.count_column = "";
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	/**
	 * Takes raw SQL text instead of a Condition; both kinds can be active at the same time.
	 */
	public void setCondition(String condition) {
		this.condition_str = condition;
	}

	public void setGroupBy(String column) {
		this.group_by_column = column;
	}

	public void setOrderBy(String column, String order_by) {
		this.order_by_column = column;
		this.order_by_type = order_by;
	}

	public void addColumn(String column) {
		this.columns.add(column);
	}

	/**
	 * Overrides any columns added through addColumn, without removing them.
	 */
	public void setColumn(String column) {
		this.report_col_direct = column;
	}

	@Override
	public String getQuery() {
		StringBuffer query_buf = new StringBuffer();
		query_buf.append("SELECT ");
		if (count_qry == true) {
			query_buf.append("COUNT(" + count_column + ")");
		} else {
			query_buf.append(getColumns());
		}
		query_buf.append(" FROM " + table);
		String temp_condition = "";

		// Example: condition_str "a=1" with criteria "b=2" gives " WHERE a=1 AND b=2"; criteria
		// alone gives " WHERE b=2"; with neither, no WHERE clause is added.
		if (condition_str.isEmpty()) {
			temp_condition = getCondition().isEmpty() ? "" : " WHERE " + getCondition();
		} else {
			temp_condition = getCondition().isEmpty() ? (" WHERE " + condition_str)
					: (" WHERE " + condition_str + " AND " + getCondition());
		}

		query_buf.append(temp_condition);
		// The clauses are appended in a fixed order: WHERE, GROUP BY, ORDER BY, LIMIT, OFFSET.
		// Example: limit 10 with offset 20 gives " LIMIT 10 OFFSET 20".
		query_buf.append((group_by_column == null) ? "" : " GROUP BY " + group_by_column);
		query_buf.append((order_by_column == null) ? "" : " ORDER BY " + order_by_column + " " + order_by_type);
		query_buf.append((limit == 0) ? "" : " LIMIT " + limit);
		query_buf.append((offset == 0) ? "" : " OFFSET " + offset);
		return query_buf.toString();
	}

	/**
	 * Makes the same three-way choice as getColumns, but returns a list; in the last case it
	 * returns the internal list itself, so a caller's changes to it alter this Select.
	 */
	public List<String> getColumnList() {
		if (!report_col_direct.isEmpty()) {
			return Arrays.asList(report_col_direct);
		}

		if (columns.isEmpty()) {
			return Arrays.asList("*");
		}
		return columns;
	}

	private String getColumns() {
		if (!report_col_direct.isEmpty()) {
			return report_col_direct;
		}

		if (columns.isEmpty()) {
			return "*";
		}
		StringBuffer strbuf = new StringBuffer();
		for (String col : columns) {
			strbuf.append(col);
			strbuf.append(",");
		}
		// Drops the trailing comma, so ["id","name"] gives "id,name".
		return strbuf.substring(0, strbuf.length() - 1);
	}

	/**
	 * The empty string stands for "no Condition", so getQuery can test it with isEmpty.
	 */
	private String getCondition() {
		if (condition != null) {
			return condition.getCriteria();
		}
		return "";
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public void setOffset(Long offset) {
		this.offset = offset;
	}

	public void setCount(Boolean value) {
		this.count_qry = value;
	}

	public void setCountColumn(String column) {
		this.count_column = column;
	}
}
