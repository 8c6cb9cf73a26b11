/*
 * Loads routing configuration and serves it from a lazily created singleton. loadServlets reads
 * conf/servlet/servlet.json under the "home" system property and turns each table entry into a
 * name-keyed record. It then reads one data JSON file per table, and AMSServlet reads both maps
 * through getServletJSON and getEntityJSON. loadOldServlets keeps the same file raw for
 * getHandler. Lookups made before loading return null.
 */
package com.telbevex.fw.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class GetServlet
{
	private static GetServlet get_servlet = null;
	private HashMap<String,JSONObject> entity_map = new HashMap<String,JSONObject>();
	private HashMap<String,JSONObject> servlet_map = new HashMap<String,JSONObject>();
	public static synchronized GetServlet getInstance()
	{
		if (get_servlet == null)
			get_servlet = new GetServlet();
		return get_servlet;
	}
	
	private static String serverHome = System.getProperty("home");
	
	private JSONObject old_servlet_json = new JSONObject();
	private List<String> tableNames = new ArrayList<String>();
	/**
	 * Static fields initialize in source order, so serverHome is set before these paths are built.
	 * If the property is unset, the paths start with "null".
	 */
	private static String servlet_json_folder = serverHome + File.separator +"conf" + File.separator +"servlet" + File.separator;
	private static String data_json_folder = serverHome + File.separator +"conf" + File.separator +"servlet" + File.separator + "data_json" + File.separator;
	
	public void loadServlets() 
	{
		String result="";
		BufferedReader br;
		try 
		{
			br = new BufferedReader(new FileReader(servlet_json_folder+"servlet.json"));
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();
			while (line != null) 
			{
				sb.append(line);
				line = br.readLine();
			}
			result = sb.toString();
			br.close();
			JSONObject obj = new JSONObject(result);
			processServletJSON(obj);
			// This must follow processServletJSON, which fills tableNames. An exception part way
			// through leaves earlier entries in servlet_map and skips all data files.
			loadEntityJSON();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public void loadOldServlets() 
	{
		String result="";
		BufferedReader br;
		try 
		{
			br = new BufferedReader(new FileReader(servlet_json_folder+"servlet.json"));
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();
			while (line != null) 
			{
				sb.append(line);
				line = br.readLine();
			}
			result = sb.toString();
			br.close();
			old_servlet_json = new JSONObject(result);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Example: {"user_tbl":{"name":"users","handler":"UserHandler"}} stores "users" ->
	 * {"handler":"UserHandler","table":"user_tbl"} and queues user_tbl.json for loading. Two
	 * tables with the same name keep whichever is processed last.
	 */
	private void processServletJSON(JSONObject obj) 
	{
		Iterator<String> keys = obj.keys();
		while(keys.hasNext())
		{
			String tableName = keys.next();
			JSONObject dobj = obj.getJSONObject(tableName);
			String handler = dobj.getString("handler");
			String entity = dobj.getString("name");
			JSONObject new_obj = new JSONObject();
			new_obj.put("handler",handler);
			new_obj.put("table",tableName);
			servlet_map.put(entity,new_obj);
			tableNames.add(tableName);
		}
	}

	private void loadEntityJSON() 
	{
		// Each file has its own try, so a missing or malformed file only leaves that table without
		// an entry.
		for(String tableName:tableNames)
		{
			String result="";
			BufferedReader br;
			try 
			{
				br = new BufferedReader(new FileReader(data_json_folder + tableName + ".json"));
				StringBuilder sb = new StringBuilder();
				String line = br.readLine();
				while (line != null) 
				{
					sb.append(line);
					line = br.readLine();
				}
				result = sb.toString();
				br.close();
				JSONObject data = new JSONObject(result);
				entity_map.put(tableName,data);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}


	public JSONObject getServletJSON(String entity)
	{
		return servlet_map.get(entity);
	}

	public String getHandler(String entity)
	{
		// A missing key gives null, and the cast fails if the value is not a string.
		return (String) old_servlet_json.opt(entity);
	}

	public JSONObject getEntityJSON(String tableName)
	{
		return entity_map.get(tableName);
	}
}
