/*
 * Builds one COPY statement that loads the named file into the given table columns using the given
 * delimiter, runs it on a plain Statement, rethrows any failure as RuntimeException, and hands
 * only the statement to DBConnection.close.
 */
package com.telbevex.fw.db.operation.query;

import com.telbevex.fw.db.operation.connection.DBConnection;

import java.sql.Connection;
import java.sql.Statement;

public class Copy {
	
	private String tableName;
	private String columnName;
	private String delimeter;
	private String fileName;
	
	/**
	 * The arguments come in the order file name then delimiter, which differs from the order of
	 * the fields.
	 */
	public Copy(String tableName,String columnName, String fileName, String delimeter) {
	    this.tableName=tableName;
		this.columnName=columnName;
		this.delimeter=delimeter;
		this.fileName=fileName;
	}
	
	public void copy(){
	
		Connection con = null;
		Statement st = null;
		
		try
		{
			 con = DBConnection.getInstance();
			 st  = con.createStatement();
			 // quotes inside the values are doubled so the literals stay closed
			 st.execute("copy "+tableName+"("+columnName+")  from  '"+fileName.replace("'", "''")+"' with DELIMITER '"+delimeter.replace("'", "''")+"'" );
			
		}
		catch( Exception e )
		{
			throw new RuntimeException( e );
		}
		finally
		{
			DBConnection.close( st );
		}
	}

}
