/*
 * Sort-direction words ASC and DESC, matching the text that Select and Sum place after ORDER BY.
 */
package com.telbevex.fw.db.operation.row;

public class OrderBy {
	public static final String ASC = "ASC";
	public static final String DESC = "DESC";
}
