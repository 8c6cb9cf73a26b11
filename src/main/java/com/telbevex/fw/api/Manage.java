/*
 * Matches the argument arrays of AMSServlet.handleRequestOld: the same five methods as Handler,
 * without the trailing data JSON parameter.
 */
package com.telbevex.fw.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public interface Manage
{
	public void add(HttpServletRequest req, HttpServletResponse resp,JSONObject param_object);
	public void update(HttpServletRequest req, HttpServletResponse resp,JSONObject param_object, Long id); 
	public void get(HttpServletRequest req, HttpServletResponse resp,JSONObject param_object, Long id);
	public void get_all(HttpServletRequest req, HttpServletResponse resp,JSONObject param_object);
	public void delete(HttpServletRequest req, HttpServletResponse resp,Long id);
}
