/*
 * Issues a DROP TABLE statement for the named table through a plain Statement, rethrows any
 * failure as RuntimeException, and hands the statement to DBConnection.close on both success and
 * failure.
 */
package com.telbevex.fw.db.operation.query;

import com.telbevex.fw.db.operation.connection.DBConnection;
import com.telbevex.fw.db.operation.table.Condition;

import java.sql.Connection;
import java.sql.Statement;

public class Drop {
	
private String table;
	
	private Condition condition;
	
	public Drop( String table )
	{
		this.table = table;
		this.condition = null;
	}
	
	public Drop( String table, Condition condition )
	{
		this.table = table;
		this.condition = condition;
	}
	
	public void drop() {
		Connection conn 		= null;
		Statement st 			= null;
		try
		{
			 conn = DBConnection.getInstance();
			 st = conn.createStatement();
			  
			 String sql = "DROP TABLE " + table;
			 if( condition != null )
			 {
				 sql += " WHERE " + condition.getCriteria();
			 }
		
			 st.executeUpdate( sql );
			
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
