/*
 * Common contract for types that produce SELECT text, implemented by Select and Sum.
 */
package com.telbevex.fw.db.operation.query;

public interface SelectQuery {

	public String getQuery();

}
