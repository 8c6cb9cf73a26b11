/*
 * Declares only an add method, with the same parameters as Manage.add.
 */
package com.telbevex.fw.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public interface Misc
{
	public void add(HttpServletRequest req, HttpServletResponse resp,JSONObject param_object);
}
