/*
 * Keeps one static JDBC connection shared by all callers. Settings are read once from
 * conf/db/db_connection.conf under the directory named by the server_path system property.
 * getConnection creates the named database, loads the driver class and connects to
 * host:port/database. getInstance creates the connection on first use, while intializeConnection
 * replaces it with a new one every time.
 */
package com.telbevex.fw.db.operation.connection;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class DBConnection{
	
private static Connection connect = null;
	
	/**
	 * Read once when the class loads, so server_path must be set before this class is first used;
	 * if it is absent, the path begins with "null".
	 */
	private static String serverloc = System.getProperty("server_path");
	
	private static String file_separator = File.separator;
	
    /**
     * Stays empty if loading fails, and then each new connection attempt reads the file again.
     */
    private static Properties db = new Properties();
	
    public synchronized static void intializeConnection() {
    	
    	connect = getConnection();
    	
    }
    
	/**
	 * A null result from getConnection leaves connect null, so the next call tries again.
	 */
	public synchronized static Connection getInstance(){
		
		 if(connect == null) {
			 
			 connect = getConnection();
			 
		 }
		
		 return connect;
		 
	}
	 
	/**
	 * A failure to open or parse the file is only printed; the stream is closed in finally either
	 * way.
	 */
	private static void loadDB() {
		
		FileInputStream fi = null;
		
		try {
			
			fi = new FileInputStream(new File(serverloc + file_separator + "conf" + file_separator + "db" + file_separator + "db_connection.conf"));
			
			//Use the file input stream to load the properties
			
			db.load(fi);
			
		}catch(Exception e) {
			
			e.printStackTrace();
			
		}finally {
			
			try{
				
				if(fi != null) {
					
					fi.close();
				
				}
				
			}catch(Exception ee) {
				
				ee.printStackTrace();
				
			}
			
		}
		
	}
	
	private static Connection getConnection() {
		
		if(db.isEmpty()) {
			
			loadDB();
			
		}
		
		// A missing key gives null, which the concatenation below turns into the text "null".
		String driver = db.getProperty("driver");
		
		String connectionstring = db.getProperty("connection");
		
		String hostname = db.getProperty("host");
		
		String port = db.getProperty("port");
		
		String dbname = db.getProperty("database");
		
		String user = db.getProperty("username");
		
		String password = db.getProperty("password");
		
		String db_connection_string = connectionstring + "://" + hostname + ":" + port;
		
		// The database must exist before its name is appended. This runs on every new connection,
		// and an "already exists" error is just printed. The driver needs the "/" after the port;
		// with no name after it, it connects to the user's default database.
		createDatabase(db_connection_string + "/",user,password,dbname);
		
		db_connection_string = db_connection_string + "/" + dbname;
		
		Connection con = null;
		
		//Register JDBC driver
		
		try{
			
			Class.forName(driver);
		
		}catch(ClassNotFoundException e){
			
			e.printStackTrace();
			
			// A driver class that can't be loaded yields a null connection rather than an
			// exception.
			return con;
			
		}

		//Open a connection
		
		try {
				
			con = DriverManager.getConnection(db_connection_string,user,password);
			
		}catch(Exception er) {
			
			er.printStackTrace();
			
		}
		
		return con;
		
	}
	
	/**
	 * Closes a statement, and with it its result set. A close error is only printed.
	 */
	public static void close(Statement stmt) {
		try {
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens its own short-lived connection only to run the CREATE statement and closes it in
	 * finally.
	 */
	private static void createDatabase(String c_string,String user,String pwd,String db_name) {
	
		Connection db_c = null;
		
		Statement db_s = null;
		
		try{
			
			db_c = DriverManager.getConnection(c_string,user,pwd);
			
			String sql_stmt = "CREATE DATABASE " + db_name;
			
			db_s = db_c.createStatement();
			
			db_s.executeUpdate(sql_stmt);
				
		}catch(Exception e) {
			
			e.printStackTrace();
			
		}finally {
			
			try {
				
		        if (db_c != null)
		        	
		        	db_c.close();
		        
		        if(db_s != null)
		        	
		        	db_s.close();
		        
		    } catch (SQLException ex) {
		    	
		        System.out.println("The following exception has occured: " + ex.getMessage());
		        
		    }
			
		}
		
	}
	
	/**
	 * Works like createDatabase but runs DROP DATABASE; errors are only printed.
	 */
	private static void dropDatabase(String c_string,String user,String pwd,String db_name) {
		
		Connection db_c = null;
		
		Statement db_s = null;
		
		try{
			
			db_c = DriverManager.getConnection(c_string,user,pwd);
			
			String sql_stmt = "DROP DATABASE " + db_name;
			
			db_s = db_c.createStatement();
			
			db_s.executeUpdate(sql_stmt);
				
		}catch(Exception e) {
			
			e.printStackTrace();
			
		}finally {
			
			try {
				
		        if (db_c != null)
		        	
		        	db_c.close();
		        
		        if(db_s != null)
		        	
		        	db_s.close();
		        
		    } catch (SQLException ex) {
		    	
		        System.out.println("The following exception has occured: " + ex.getMessage());
		        
		    }
			
		}
		
	}
		
}
