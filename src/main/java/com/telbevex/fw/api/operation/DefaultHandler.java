/*
 * Implements generic add, update, get, list and delete handlers driven by an entity description.
 * The description is a JSON object whose "table" names the database table and whose "fields" array
 * maps each JSON key ("name") to a column ("column") with a type of "integer", "string" or "long".
 * Writes copy matching input keys into a column map for Insert or Update. Reads run a Select and
 * copy each row back into JSON under the field names. Lookups by id always use the column ID.
 */
package com.telbevex.fw.api.operation;

import com.telbevex.fw.api.Handler;
import com.telbevex.fw.api.util.APIUtil;
import com.telbevex.fw.db.operation.query.Delete;
import com.telbevex.fw.db.operation.query.Insert;
import com.telbevex.fw.db.operation.query.Select;
import com.telbevex.fw.db.operation.query.Update;
import com.telbevex.fw.db.operation.row.Row;
import com.telbevex.fw.db.operation.table.Condition;
import com.telbevex.fw.util.ResponseCode;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultHandler implements Handler{

	/**
	 * Builds a column-to-value map from the input and inserts it as one row. Example: field
	 * {column USER_NAME, name userName, type string} with input {"userName":"ann"} yields
	 * USER_NAME → "ann". Fields absent from the input are left out, so the insert sets only the
	 * columns supplied.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void add(HttpServletRequest request, HttpServletResponse response, JSONObject input,JSONObject entity) {

		String table = entity.getString("table");
		
		//get fields from entity file
		JSONArray fields = entity.getJSONArray("fields");
		
		HashMap<String,Object> map = new HashMap<String,Object>();
		
		for(int i = 0;i < fields.length();i++) {
			
			JSONObject field_obj = fields.getJSONObject(i);
			
			String db_column_name = field_obj.getString("column").trim();
			
			String json_column_name = field_obj.getString("name").trim();
			
			String data_type = field_obj.getString("type").trim();
			
			// opt returns null only for a missing key, so a key whose value is not numeric still
			// passes and optInt or optLong then give 0. A type other than the three listed is
			// skipped.
			if(input.opt(json_column_name) != null) {
				
				if("integer".equals(data_type)) {
					
					map.put(db_column_name, input.optInt(json_column_name));
				
				}else if("string".equals(data_type)) {
					
					map.put(db_column_name, input.optString(json_column_name));
					
				}else if("long".equals(data_type)) {
					
					map.put(db_column_name, input.optLong(json_column_name));
					
				}
				
			}
			
		}
		
		// Any exception from building or running the insert is caught here and reported as
		// FAILURE.
		try {
			
            Insert ins = new Insert(table);
			
			ins.addRow(map);
			
			ins.insert();
			
		}catch(Exception e) {
			
			e.printStackTrace();
			
			APIUtil.newInstance().sendErrorResponse(ResponseCode.FAILURE, response);
			
			// Returning here makes the failure code the only body written; the success code below
			// is sent only when the insert finished without throwing.
			return;
			
		}
		
		APIUtil.newInstance().sendErrorResponse(ResponseCode.SUCCESS, response);
		
	}

	/**
	 * Uses the same field-to-column mapping as add, then updates the row whose ID equals id,
	 * setting only the columns supplied in the input.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void update(HttpServletRequest request, HttpServletResponse response, JSONObject input, Long id,JSONObject entity) {
		
		String table = entity.getString("table");
		
		//get fields from entity file
		JSONArray fields = entity.getJSONArray("fields");
		
		HashMap<String,Object> map = new HashMap<String,Object>();
		
		for(int i = 0;i < fields.length();i++) {
			
			JSONObject field_obj = fields.getJSONObject(i);
			
			String db_column_name = field_obj.getString("column").trim();
			
			String json_column_name = field_obj.getString("name").trim();
			
			String data_type = field_obj.getString("type").trim();
			
			if(input.opt(json_column_name) != null) {
				
				if("integer".equals(data_type)) {
					
					map.put(db_column_name, input.optInt(json_column_name));
				
				}else if("string".equals(data_type)) {
					
					map.put(db_column_name, input.optString(json_column_name));
					
				}else if("long".equals(data_type)) {
					
					map.put(db_column_name, input.optLong(json_column_name));
					
				}
				
			}
			
		}
		
		try {
			
			Update upd = new Update(table);
			
			// The key column is always named ID, whatever the entity's field list says.
			upd.setCondition(new Condition("ID",id,"="));
			
			upd.updateRow(map);
	
			upd.update();
			
			APIUtil.newInstance().sendErrorResponse(ResponseCode.SUCCESS, response);
			
		}catch(Exception e) {
			
			e.printStackTrace();
			
			APIUtil.newInstance().sendErrorResponse(ResponseCode.FAILURE, response);
			
		}
		
	}
	
	/**
	 * Selects the row with ID equal to id and prints it as one JSON object keyed by the entity's
	 * field names.
	 */
	@Override
	public void get(HttpServletRequest request, HttpServletResponse response, JSONObject input, Long id,JSONObject entity) {

		String table = entity.getString("table");
		
		//get fields from entity file
		JSONArray fields = entity.getJSONArray("fields");
		
		Select select = new Select(table);
		
		select.setCondition(new Condition("ID",id,"="));
		
		Row r = new Row(select);
		
		HashMap<String,Object> row = r.getRow();
		
		JSONObject obj = new JSONObject();
		
		for(int i = 0;i < fields.length();i++) {
		
			JSONObject field_obj = fields.getJSONObject(i);
			
			String db_column_name = field_obj.getString("column").trim();
			
			String json_column_name = field_obj.getString("name").trim();
			
			String data_type = field_obj.getString("type").trim();
			
			// Each cast requires the column value to already be that Java type, else a
			// ClassCastException is thrown. A null value makes put remove the key, so null columns
			// are absent from the output.
			if("integer".equals(data_type)) {
				
				obj.put(json_column_name,(Integer)row.get(db_column_name));
			
			}else if("string".equals(data_type)) {
			
				obj.put(json_column_name, (String)row.get(db_column_name));
				
			}else if("long".equals(data_type)){
				
				obj.put(json_column_name, (Long)row.get(db_column_name));
				
			}
		
		}
		
		try {
			
			PrintWriter pw = response.getWriter();
			
			pw.print(obj);
		
		}catch(IOException e) {
			
			e.printStackTrace();
			
		}
		
	}

	/**
	 * Selects every row with no condition and prints {"get_all": [...]}, each element mapped field
	 * by field as in get.
	 */
	@Override	
	public void get_all(HttpServletRequest request, HttpServletResponse response, JSONObject input, JSONObject entity) {
		
		String table = entity.getString("table");
		
		//get fields from entity file
		JSONArray fields = entity.getJSONArray("fields");
		
		JSONObject get_all = new JSONObject();
		
		Select select = new Select(table);
	
		Row r = new Row(select);
		
		List<HashMap<String,Object>> list = r.getRows();
		
		JSONArray arr = new JSONArray();
		
		for(HashMap<String,Object> row : list) {
			
			JSONObject obj = new JSONObject();
		
			for(int i = 0;i < fields.length();i++) {
		
				JSONObject field_obj = fields.getJSONObject(i);
				
				String db_column_name = field_obj.getString("column").trim();
				
				String json_column_name = field_obj.getString("name").trim();
				
				String data_type = field_obj.getString("type").trim();
				
				if("integer".equals(data_type)) {
					
					obj.put(json_column_name,(Integer)row.get(db_column_name));
				
				}else if("string".equals(data_type)) {
					
					obj.put(json_column_name, (String)row.get(db_column_name));
					
				}else if("long".equals(data_type)){
					
					obj.put(json_column_name, (Long)row.get(db_column_name));
					
				}
			
			}
			
			arr.put(obj);
			
		}
		
		// The array is wrapped under the key "get_all" rather than printed bare.
		get_all.put("get_all",arr);
		
		try {
			
			PrintWriter pw = response.getWriter();
			
			pw.print(get_all);
		
		}catch(IOException e) {
			
			e.printStackTrace();
			
		}
		
	}

	/**
	 * Removes the rows whose ID equals id through one Delete built with that condition.
	 */
	@Override
	public void delete(HttpServletRequest request, HttpServletResponse response, Long id,JSONObject entity) {

		String table = entity.getString("table");
		
		Delete delete = new Delete(table,new Condition("ID",id,"="));
		
		delete.delete();
	
	}
	
}
