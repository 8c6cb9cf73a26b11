/*
 * Names the four CRUD operations and pairs each with a lower-case HTTP method name.
 */
package com.telbevex.fw.api;

public enum Operation
{
	ADD("post"),
	UPDATE("put"),
	DELETE("delete"),
	GET("get");
	
	private String httpmethod;
	private Operation(String httpmethod) 
	{
		this.httpmethod = httpmethod;
	}
	public String getHttpMethod() 
	{
		return httpmethod;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "POST" returns null. A null argument throws
	 * NullPointerException from the string switch.
	 */
	public static Operation getOperationForMethod(String method)
	{
		switch(method)
		{
			case "post":
			return ADD;
			
			case "put":
			return UPDATE;
			
			case "get":
			return GET;
			
			case "delete":
			return DELETE;
		}
		return null;
	}
}
