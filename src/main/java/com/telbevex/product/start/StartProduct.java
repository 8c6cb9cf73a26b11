package com.telbevex.product.start;

import com.telbevex.fw.api.GetServlet;
import com.telbevex.fw.db.operation.connection.DBConnection;

/**
 * Started by AMSProduct on its own thread once Tomcat is up: loads the servlet configuration and
 * opens the database connection.
 */
public class StartProduct implements Runnable {

	@Override
	public void run() {
		GetServlet.getInstance().loadServlets();
		DBConnection.intializeConnection();
	}
}
