/*
 * Lists the five methods AMSServlet.handleRequest calls by reflection. Each parameter list
 * matches, in type and order, the argument array built for that operation. The table's data JSON
 * comes last, and every method but delete takes the parsed body third.
 */
package com.telbevex.fw.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public interface Handler
{
    public void add(HttpServletRequest req, HttpServletResponse resp,JSONObject param_object, JSONObject data_json);

    public void update(HttpServletRequest req, HttpServletResponse resp,JSONObject param_object, Long id, JSONObject data_json);

    public void get(HttpServletRequest req, HttpServletResponse resp,JSONObject param_object, Long id, JSONObject data_json);

    public void get_all(HttpServletRequest req, HttpServletResponse resp,JSONObject param_object, JSONObject data_json);

    public void delete(HttpServletRequest req, HttpServletResponse resp,Long id, JSONObject data_json);
}
