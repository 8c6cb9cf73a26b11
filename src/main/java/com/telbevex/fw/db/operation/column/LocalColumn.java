/*
 * Pairs a primary column name with a reference column name, both fixed at construction, and
 * carries a primary value that stays null until setPrimaryValue is called.
 */
package com.telbevex.fw.db.operation.column;

public class LocalColumn {
	
	private String primary_column,reference_column;
	
	private Object primary_column_value;
	
	public LocalColumn(String primary_column,String reference_column) {
		
		this.primary_column = primary_column;
		
		this.reference_column = reference_column;
		
	}
	
	public void setPrimaryValue(Object value) {
		
		this.primary_column_value = value;
		
	}
	
	public String getPrimaryColumn() {
		
		return primary_column;
		
	}
	
	public String getReferenceColumn() {
		
		return reference_column;
		
	}
	
	public Object getPrimaryValue() {
		
		return primary_column_value;
		
	}

}
