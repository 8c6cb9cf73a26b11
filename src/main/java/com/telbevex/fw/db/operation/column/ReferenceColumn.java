/*
 * Holds a single reference column name, fixed at construction, with only a getter.
 */
package com.telbevex.fw.db.operation.column;

public class ReferenceColumn {
	
	private String reference_column;
	
	public ReferenceColumn(String reference_column) {
		
		this.reference_column = reference_column;
		
	}
	
	public String getReferenceColumn() {
		
		return reference_column;
		
	}

}
