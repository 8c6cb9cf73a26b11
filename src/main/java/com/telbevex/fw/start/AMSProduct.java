/*
 * Boots an embedded Tomcat and then a product class, all from a home directory given by the "home"
 * system property. main redirects stdout and stderr to logs/sysout.out, builds two chained class
 * loaders from lib and lib/product_jar, reads the HTTP port from conf/server.xml, checks that it
 * is free, and starts Tomcat with the webapp under webapps/amspos. It then starts the product on a
 * new thread and blocks until the server shuts down. A missing or occupied port stops startup
 * before the product runs.
 */
package com.telbevex.fw.start;

import com.telbevex.fw.logging.ConsoleWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.w3c.dom.Document;

public class AMSProduct {

	private static Tomcat tomcat = null;
	private static String fileSeparator = File.separator;
	/**
	 * Every path is built from "home" when the class loads; if the property is unset, the
	 * concatenations begin with the text "null".
	 */
	private static String serverHome = System.getProperty("home");
	private static String libFolder = serverHome + fileSeparator + "lib";
	private static String confFolder = serverHome + fileSeparator + "conf";
	private static String context = "amspos";
	private static String webappDirLocation = serverHome + fileSeparator + "webapps" + fileSeparator + context;
	/**
	 * Set only after Tomcat has started and the webapp was added; read by openBrowser.
	 */
	private static String clientUrl = "";

	public static void main(String[] ar) {
		try {
			ConsoleWriter.println("Product is Starting....");
			// Redirection comes first, so later System.out and System.err output, including
			// printed stack traces, lands in logs/sysout.out.
			enableSysoutLogger();
			// The product_jar loader replaces the lib loader as context class loader, with the lib
			// loader as its parent, so product code sees the lib jars.
			loadJars();
			loadProductJars();
			// False means no port was found, the port was taken or Tomcat failed to start; the
			// product is then not started.
			boolean success = startTomcat();
			if (!success)
				return;
			startProduct();
			// Blocks the main thread until Tomcat's server receives a shutdown.
			await();
		} catch (LifecycleException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void openBrowser() throws Exception {
		try {
			// Hands the URL to the Windows rundll32 URL handler, so a browser opens only on
			// Windows; failures are printed, not thrown.
			Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + clientUrl);
			ConsoleWriter.println("\n Product is Started");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void startProduct() {
		try {
			// Class.forName here resolves through the context loader set above, so the product
			// class may lie in the product jars. The new thread leaves main free to block in await().
			new Thread((Runnable) Class.forName("com.telbevex.product.start.StartProduct", true,
					Thread.currentThread().getContextClassLoader()).newInstance()).start();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	private static boolean startTomcat() throws Exception {
		ConsoleWriter.println("\n Tomcat is Starting...");
		// The address and protocol are used only for the free-port check and for building
		// clientUrl.
		String address = System.getProperty("address", "localhost");
		String protocol = System.getProperty("protocol", "http");
		tomcat = new Tomcat();
		tomcat.setBaseDir(serverHome);
		System.setProperty("server_path", serverHome);
		ConsoleWriter.println("server_path...." + serverHome);
		Integer webPort = getTomcatPortFromConfigXml(new File(confFolder + fileSeparator + "server.xml"));
		if (webPort == null) {
			ConsoleWriter.println("No HTTP port found in " + confFolder + fileSeparator + "server.xml");
			return false;
		}
		tomcat.setPort(webPort);
		// The check binds and at once releases a socket; if another process holds the port, the
		// ServerSocket constructor throws and startup stops here.
		if (!isPortFree(webPort, address)) {
			ConsoleWriter.println(
					"Port " + webPort + " is Occupied.So change the port in " + confFolder + fileSeparator + "server.xml");
			return false;
		}
		tomcat.getHost().setAppBase(serverHome);
		try {
			// The server is started first and the webapp is then deployed into the running host.
			tomcat.start();
			tomcat.addWebapp(tomcat.getHost(), "/" + context, new File(webappDirLocation).getAbsolutePath());
			clientUrl = protocol + "://" + address + ":" + webPort + "/" + context + "/test.html";
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static void await() {
		tomcat.getServer().await();
	}

	private static void enableSysoutLogger() throws Exception {
		PrintStream logOut = new PrintStream(
				new FileOutputStream(new File(serverHome + fileSeparator + "logs" + fileSeparator + "sysout.out"), true),
				true);
		System.setOut(logOut);
		System.setErr(logOut);
	}

	private static void loadJars() throws Exception {
		ConsoleWriter.println("\n Jars are Loading...");
		File directory = new File(libFolder);
		List<URL> jarsToLoad = new ArrayList<>();
		// listFiles returns null when lib is missing or not a directory; the loop then throws
		// NullPointerException, which main catches and prints. Every entry, jar or not, goes on
		// the class path.
		File[] fList = directory.listFiles();
		for (File file : fList) {
			jarsToLoad.add(file.toURI().toURL());
		}
		// Without an explicit parent this loader delegates to the system class loader.
		URLClassLoader ucl = new URLClassLoader(jarsToLoad.toArray(new URL[] {}));
		Thread.currentThread().setContextClassLoader(ucl);
	}

	private static void loadProductJars() throws Exception {
		ConsoleWriter.println("\n Product Jars are Loading...");
		File directory = new File(libFolder + fileSeparator + "product_jar");
		List<URL> jarsToLoad = new ArrayList<>();
		File[] fList = directory.listFiles();
		for (File file : fList) {
			jarsToLoad.add(file.toURI().toURL());
		}
		URLClassLoader ucl = new URLClassLoader(jarsToLoad.toArray(new URL[] {}), Thread.currentThread().getContextClassLoader());
		Thread.currentThread().setContextClassLoader(ucl);
	}

	private static Integer getTomcatPortFromConfigXml(final File serverXml) {
		Integer port;
		try {
			// Parse the server.xml
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setNamespaceAware(true);
			// Do not resolve external entities or DTDs
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(serverXml);

			// Get port of Connector with HTTP
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			// Picks the port of the first Connector with no scheme attribute in the Catalina
			// service, so a connector that declares a scheme is skipped. A STRING result is empty
			// when nothing matches.
			XPathExpression expr = xpath.compile("/Server/Service[@name='Catalina']/Connector[count(@scheme)=0]/@port[1]");
			String result = (String) expr.evaluate(doc, XPathConstants.STRING);
			// An empty result becomes null; a non-numeric one throws NumberFormatException, which
			// is caught below, so startTomcat reports that no port was found.
			port = result != null && result.length() > 0 ? Integer.valueOf(result) : null;
		} catch (Exception e) {
			port = null;
		}
		return port;
	}

	private static boolean isPortFree(final int port, String bindAddress) {
		// Zero and negative ports are rejected up front, since ServerSocket would treat 0 as any
		// free port.
		if (port <= 0) {
			return false;
		}
		ServerSocket sock = null;
		try {
			if (bindAddress == null) {
				sock = new ServerSocket(port);
			} else {
				// A backlog of 0 selects the default; binding to the resolved address tests only
				// that interface.
				sock = new ServerSocket(port, 0, InetAddress.getByName(bindAddress));
			}
			return true;
		} catch (Exception ex) {
			// Any bind failure, including an unresolvable address, counts as occupied.
			return false;
		} finally {
			if (sock != null) {
				try {
					sock.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
