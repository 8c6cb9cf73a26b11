/*
 * Keeps one lazily created shared instance that writes a JSON result object, {"code": n}, to a
 * servlet response.
 */
package com.telbevex.fw.api.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class APIUtil {

	private static APIUtil apiUtil = null;
	
	/**
	 * synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized APIUtil newInstance() {
		
		if(apiUtil == null) {
			
			apiUtil = new APIUtil();
		
		}
		
		return apiUtil;
		
	}
	
	/**
	 * Used for success and failure codes alike; if getWriter throws, the error is printed and
	 * nothing is written.
	 */
	public void sendErrorResponse(Integer errorCode,HttpServletResponse response) {
		
		@SuppressWarnings("unchecked")
		JSONObject obj = new JSONObject();
		
		obj.put("code",errorCode);
		
		try {
			
			PrintWriter pw = response.getWriter();
			
			pw.print(obj);
		
		}catch(IOException e) {
			
			e.printStackTrace();
			
		}
		
	}
	
}
