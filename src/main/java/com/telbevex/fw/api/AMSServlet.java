/*
 * Routes servlet requests to handler classes found by reflection. Each HTTP verb maps to an
 * Operation. handleRequest splits the path info into an entity name and an optional numeric id,
 * then looks the entity up in the GetServlet singleton's servlet and table maps. It builds
 * parallel argument and class arrays that invokeClass resolves to add, get, get_all, update or
 * delete on a newly created instance. GetServlet.loadServlets has to run before requests arrive,
 * or every lookup yields 404; this class itself sets only status 404 or 500 and writes no body.
 */
package com.telbevex.fw.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AMSServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;

	/**
	 * Verbs map one to one onto Operation: DELETE to DELETE, PUT to UPDATE, GET to GET and POST to
	 * ADD. Each override widens HttpServlet's protected access to public.
	 */
	@Override
	public void doDelete(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		handleRequest(req, resp, Operation.DELETE);
		
	}

	@Override
	public void doPut(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		handleRequest(req, resp, Operation.UPDATE);
		
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		handleRequest(req, resp, Operation.GET);
		
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		handleRequest(request, response, Operation.ADD);
		
	}

	/**
	 * Example: path info "/api/users/42" becomes tokens ["users", "42"], so entity "users" is
	 * looked up and id is 42. With "/api/users" the id stays null, which picks get_all for GET and
	 * passes a null id to update and delete.
	 */
	private void handleRequest(HttpServletRequest request, HttpServletResponse response, Operation operation)
	{
		String reqPath = request.getPathInfo();
		List<String> tokens = getURLTokenList(reqPath);
		// No path info, or one made only of stripped markers such as "/json", yields no tokens and
		// a 404.
		if(tokens.isEmpty())
		{
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String entity = tokens.get(0); 
		// Null here means the entity is not a "name" in servlet.json, or loadServlets has not run.
		JSONObject servlet_obj = GetServlet.getInstance().getServletJSON(entity);
		if(servlet_obj == null)
		{
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String table_name = servlet_obj.getString("table");
		String handler = servlet_obj.getString("handler");
		if(handler == null)
		{
			return;
		}
		// If the table's data file failed to load, this is null and is still passed to the
		// handler.
		JSONObject entity_json = GetServlet.getInstance().getEntityJSON(table_name);
		// Only the second token is read as an id, and further tokens are ignored. A non-numeric
		// one makes Long.parseLong throw NumberFormatException, which is not caught here.
		String sid = tokens.size() > 1?tokens.get(1):null;
		Long id = null;
		if(sid != null)
		{
			id = Long.parseLong(sid);
		}
		Object[] obj = null ;
		Class<?>[] param = null;
		// Every branch fills obj and param in the same order, matching the Handler signature of
		// the chosen method. Index 1 is always the response, which invokeClass relies on to set
		// 500.
		if(operation == Operation.ADD)
		{
			obj = new Object[4];
			obj[0] =  request;
			obj[1] =  response;
			// The body is parsed for every operation but DELETE; an empty body gives an empty
			// JSONObject, not null.
			JSONObject param_obj = getBody(request);
			obj[2] = param_obj;
			obj[3] = entity_json;
			param = new Class[4];
			param[0] = HttpServletRequest.class;
			param[1] = HttpServletResponse.class;
			param[2] = JSONObject.class;
			param[3] = JSONObject.class;
			String method_name = "add";
			invokeClass(handler,method_name,obj,param);
		}
		else if(operation == Operation.GET)
		{
			String method_name = "get_all";
			// With an id the method switches to get, and the id goes before entity_json to match
			// get's five parameters.
			if(id != null)
			{
				obj = new Object[5];
				obj[0] =  request;
				obj[1] =  response;
				param = new Class[5];
				param[0] = HttpServletRequest.class;
				param[1] = HttpServletResponse.class;
				JSONObject param_obj = getBody(request);
				obj[2] = param_obj;
				param[2] = JSONObject.class;
				obj[3] = id;
				obj[4] = entity_json;
				param[3] = Long.class;
				param[4] = JSONObject.class;
				method_name = "get";
			}
			else
			{
				obj = new Object[4];
				obj[0] =  request;
				obj[1] =  response;
				param = new Class[4];
				param[0] = HttpServletRequest.class;
				param[1] = HttpServletResponse.class;
				JSONObject param_obj = getBody(request);
				obj[2] = param_obj;
				obj[3] = entity_json;
				param[2] = JSONObject.class;
				param[3] = JSONObject.class;
			}
			invokeClass(handler,method_name,obj,param);
		}
		else if(operation == Operation.UPDATE)
		{
			obj = new Object[5];
			obj[0] =  request;
			obj[1] =  response;
			JSONObject param_obj = getBody(request);
			obj[2] = param_obj;
			obj[3] = id;
			obj[4] = entity_json;
			param = new Class[5];
			param[0] = HttpServletRequest.class;
			param[1] = HttpServletResponse.class;
			param[2] = JSONObject.class;
			param[3] = Long.class;
			param[4] = JSONObject.class;
			String method_name = "update";
			invokeClass(handler,method_name,obj,param);
		}
		else if(operation == Operation.DELETE)
		{
			// Delete gets no body, so obj[2] holds the id here rather than a JSONObject.
			obj = new Object[4];
			obj[0] =  request;
			obj[1] =  response;
			obj[2] = id;
			obj[3] = entity_json;
			param = new Class[4];
			param[0] = HttpServletRequest.class;
			param[1] = HttpServletResponse.class;
			param[2] = Long.class;
			param[3] = JSONObject.class;
			String method_name = "delete";
			invokeClass(handler,method_name,obj,param);
		}
	}

	
	
	
	/**
	 * The handler name comes from GetServlet.getHandler, so loadOldServlets must have run first.
	 * Each argument array and its class array must have the same length and order, and must match
	 * a Manage method exactly. Otherwise the lookup fails, the failure is printed and the
	 * client gets status 500.
	 */
	private void handleRequestOld(HttpServletRequest request, HttpServletResponse response, Operation operation)
	{
		String reqPath = request.getPathInfo();
		List<String> tokens = getURLTokenList(reqPath);
		if(tokens.isEmpty())
		{
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String entity = tokens.get(0); 
		// This format maps an entity straight to a handler string, with no table and no data JSON,
		// so each array below is one shorter than in handleRequest.
		String handler = GetServlet.getInstance().getHandler(entity);
		if(handler == null)
		{
			// An unknown entity returns without setting a status, so the response keeps its
			// default 200.
			return;
		}
		String sid = tokens.size() > 1?tokens.get(1):null;
		Long id = null;
		if(sid != null)
		{
			id = Long.parseLong(sid);
		}
		Object[] obj = null ;
		Class<?>[] param = null;
		if(operation == Operation.ADD)
		{
			obj = new Object[3];
			obj[0] =  request;
			obj[1] =  response;
			JSONObject param_obj = getBody(request);
			obj[2] = param_obj;
			param = new Class[3];
			param[0] = HttpServletRequest.class;
			param[1] = HttpServletResponse.class;
			param[2] = JSONObject.class;
			String method_name = "add";
			invokeClassOld(handler,method_name,obj,param);
		}
		else if(operation == Operation.GET)
		{
			String method_name = "get_all";
			if(id != null)
			{
				obj = new Object[4];
				obj[0] =  request;
				obj[1] =  response;
				param = new Class[4];
				param[0] = HttpServletRequest.class;
				param[1] = HttpServletResponse.class;
				JSONObject param_obj = getBody(request);
				obj[2] = param_obj;
				param[2] = JSONObject.class;
				obj[3] = id;
				param[3] = Long.class;
				method_name = "get";
			}
			else
			{
				obj = new Object[3];
				obj[0] =  request;
				obj[1] =  response;
				param = new Class[3];
				param[0] = HttpServletRequest.class;
				param[1] = HttpServletResponse.class;
				JSONObject param_obj = getBody(request);
				obj[2] = param_obj;
				param[2] = JSONObject.class;
			}
			invokeClassOld(handler,method_name,obj,param);
		}
		else if(operation == Operation.UPDATE)
		{
			obj = new Object[4];
			obj[0] =  request;
			obj[1] =  response;
			JSONObject param_obj = getBody(request);
			obj[2] = param_obj;
			obj[3] = id;
			param = new Class[4];
			param[0] = HttpServletRequest.class;
			param[1] = HttpServletResponse.class;
			param[2] = JSONObject.class;
			param[3] = Long.class;
			String method_name = "update";
			invokeClassOld(handler,method_name,obj,param);
		}
		else if(operation == Operation.DELETE)
		{
			obj = new Object[3];
			obj[0] =  request;
			obj[1] =  response;
			obj[2] = id;
			param = new Class[3];
			param[0] = HttpServletRequest.class;
			param[1] = HttpServletResponse.class;
			param[2] = Long.class;
			String method_name = "delete";
			invokeClassOld(handler,method_name,obj,param);
		}
	}
	

	// The method is looked up and invoked on the superclass of the configured handler class
	private void invokeClass(String handler, String method_name, Object[] obj,
			Class<?>[] param)
	{
		try 
		{
			// A new instance is built for every call, so the class needs an accessible no-arg
			// constructor. getDeclaredMethod sees only methods declared on that exact class, and
			// the types must match exactly: Long, not long. Exceptions thrown inside the handler
			// arrive wrapped and are printed, and the client gets status 500.
			@SuppressWarnings("rawtypes")
			Class cls = Class.forName("com.telbevex.ui.client.manage."+handler).getSuperclass();
			Object _instance = cls.newInstance();
			Method _method = cls.getDeclaredMethod(method_name, param);
			_method.invoke(_instance, obj);
		} 
		catch (Exception e) 
		{
			// obj[1] is the response in every array that either request method builds, so this
			// cast holds.
			e.printStackTrace();
			((HttpServletResponse) obj[1]).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Unlike invokeClass, this instantiates and searches the named class itself, not its
	 * superclass, under the log client package prefix.
	 */
	private void invokeClassOld(String handler, String method_name, Object[] obj,
			Class<?>[] param)
	{
		try 
		{
			@SuppressWarnings("rawtypes")
			Class cls = Class.forName("com.telbevex.log.client.manage."+handler);
			Object _instance = cls.newInstance();
			Method _method = cls.getDeclaredMethod(method_name, param);
			_method.invoke(_instance, obj);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			((HttpServletResponse) obj[1]).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * getPathInfo returns null when the URL has no extra path, which gives no tokens.
	 */
	private static List<String> getURLTokenList(String reqPath) {
		// Example: "/apis/7" becomes "s/7" and yields ["s", "7"], because replaceAll removes each
		// marker wherever it occurs, not only as a whole segment. The markers hold no regex
		// metacharacters, so they match literally.
		List<String> urlTokenList = new ArrayList<String>();
		if(reqPath == null)
		{
			return urlTokenList;
		}
		reqPath = reqPath.replaceAll("/xml", "");
		reqPath = reqPath.replaceAll("/json", "");
		reqPath = reqPath.replaceAll("/api", "");
		// StringTokenizer skips empty pieces, so repeated or trailing slashes add no tokens:
		// "/users//42/" gives ["users", "42"].
		StringTokenizer token = new StringTokenizer(reqPath, ("/"));
		while(token.hasMoreTokens())
		{
			urlTokenList.add(token.nextToken());
		}
		return urlTokenList;
	}
	
	
	
	
	/**
	 * Reads the whole body in 128-char chunks using the platform default charset, then parses it
	 * as a JSON object. An IOException is printed and yields the empty object. A body that is not
	 * a JSON object makes the constructor throw JSONException, which reaches the caller.
	 */
	private JSONObject getBody(HttpServletRequest request) 
	{
		JSONObject obj  = new JSONObject();
	    StringBuilder stringBuilder = new StringBuilder();
	    BufferedReader bufferedReader = null;
	    try 
	    {
	        InputStream inputStream = request.getInputStream();
	        if (inputStream != null) 
	        {
	            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
	            char[] charBuffer = new char[128];
	            int bytesRead = -1;
	            while ((bytesRead = bufferedReader.read(charBuffer)) > 0) 
	            {
	                stringBuilder.append(charBuffer, 0, bytesRead);
	            }
	            if(stringBuilder.length() > 0)
	            {
	            	obj = new JSONObject(stringBuilder.toString());
	            }
	        } 
	    } 
	    catch (IOException ex) 
	    {
	    	ex.printStackTrace();
		} 
	    finally 
	    {
	        if (bufferedReader != null)
	        {
	            try 
	            {
	                bufferedReader.close();
	            } catch (IOException ex) {
	            	ex.printStackTrace();
	            }
	        }
	    }
	    return obj;
	}
}
