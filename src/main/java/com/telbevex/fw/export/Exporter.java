/*
 * Declares export() and the compiled-template folder under the server_path system property.
 */
package com.telbevex.fw.export;

import java.io.File;

public interface Exporter {
	String jasperLocation = System.getProperty("server_path")+File.separator+"conf"+File.separator+"reports"+File.separator+"jasper"+File.separator;
	public void export();
}
