/*
 * Integer status codes for success, failure and duplicate outcomes.
 */
package com.telbevex.fw.util;

public class ResponseCode {
	
	public static final Integer SUCCESS   =   1000;
	public static final Integer FAILURE   =   1001;
	public static final Integer DUPLICATE =   1002;
	
}
