package com.telbevex.ui.client.manage;

import com.telbevex.fw.api.operation.DefaultHandler;

/**
 * The handler that servlet.json names for the customer table. AMSServlet calls the methods of its
 * superclass, DefaultHandler.
 */
public class CustomerHandler extends DefaultHandler {
}
