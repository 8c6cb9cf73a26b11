/*
 * Builds a grouped-sum query over one column, selecting each distinct value together with the sum
 * of that column under the alias COUNT. An optional Condition filters the rows, and the result is
 * ordered by that sum. For table t and column c with no condition, the query is "SELECT c,SUM(c)
 * AS COUNT FROM t GROUP BY c ORDER BY COUNT DESC".
 */
package com.telbevex.fw.db.operation.query;

import com.telbevex.fw.db.operation.table.Condition;

public class Sum implements SelectQuery {

	private String table;

	private String column;

	private Condition condition;

	/**
	 * Appended after ORDER BY COUNT, with DESC as the default.
	 */
	private String order_by_type;

	public Sum(String table, String column) {
		this.condition = null;
		this.table = table;
		this.column = column;
		this.order_by_type = "DESC";
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public void setOrderBy(String order_by) {
		this.order_by_type = order_by;
	}

	@Override
	public String getQuery() {
		StringBuffer query_buf = new StringBuffer();
		query_buf.append("SELECT ");
		query_buf.append(column + ",");
		query_buf.append("SUM(" + column + ") AS COUNT");
		query_buf.append(" FROM " + table);
		query_buf.append(getCondition().isEmpty() ? "" : " WHERE " + getCondition());
		query_buf.append(" GROUP BY " + column);
		query_buf.append(" ORDER BY COUNT " + order_by_type);
		return query_buf.toString();
	}

	private String getCondition() {
		if (condition != null) {
			return condition.getCriteria();
		}
		return "";
	}
}
