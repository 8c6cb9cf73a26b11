/*
 * Runs the whole product in a separate JVM and drives its customer REST endpoint through create,
 * read, update and delete. copyHome builds a private home with a free port and its own database
 * name, and productInJar then moves the product classes into lib/product_jar of that home, so
 * copyHome has to run first. The test drops that database before starting the server and polls
 * until it can connect again, so the started process has to bring the database up before the
 * schema from conf/db/customer.sql is applied. A second start on the same home checks the
 * occupied-port message. The finally block stops the server whether the assertions pass or fail.
 */
package com.telbevex.fw.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbevex.fw.JavaProcess;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts AMSProduct on a copy of home/ with a free port and its own database, the product's
 * StartProduct in lib/product_jar, then serves the customer entity over HTTP.
 */
public class ServerTest {

	/**
	 * copyHome writes this name into db_connection.conf in place of amspos, so the run uses its
	 * own database.
	 */
	private static final String DB = "amspos_test";
	/**
	 * The URL has no database name, so the DROP runs while connected elsewhere; PostgreSQL cannot
	 * drop the database a session is connected to.
	 */
	private static final String DB_URL = "jdbc:postgresql://localhost:5432/";

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards; it is passed to the product
	 * as -Dhome.
	 */
	@TempDir
	Path home;

	private final HttpClient client = HttpClient.newHttpClient();
	/**
	 * Set at the start of the test, before any call to send, which appends its path to it.
	 */
	private String base;

	@Test
	public void startsAndServesCreateReadUpdateDelete() throws Exception {
		// Must come before productInJar, which writes product.jar into lib/product_jar of the
		// copied home.
		int port = copyHome();
		base = "http://localhost:" + port + "/amspos/api/json/customer";
		// FORCE ends sessions left over from an earlier run, so they cannot block the drop.
		try (Connection c = DriverManager.getConnection(DB_URL, "postgres", "postgres")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
		}
		// The class path from productInJar no longer holds target/classes, so product classes can
		// load only from the jar.
		Process server = JavaProcess.start(home, productInJar(), "com.telbevex.fw.start.AMSProduct", home.resolve("console.txt"));
		try {
			// The server starts asynchronously, and connecting before its database exists would
			// fail.
			waitForDatabase();
			try (Connection c = DriverManager.getConnection(DB_URL + DB, "postgres", "postgres")) {
				c.createStatement().execute(Files.readString(home.resolve("conf/db/customer.sql")));
			}
			assertEquals("{\"code\":1000}", send("POST", "", "{\"name\":\"Ann\",\"city\":\"Oslo\",\"age\":31}"));
			// The apostrophe in the name checks that string values are quoted on the insert path.
			assertEquals("{\"code\":1000}", send("POST", "", "{\"name\":\"O'Neil\",\"city\":\"Cork\",\"age\":45}"));

			JSONArray all = new JSONObject(send("GET", "", null)).getJSONArray("get_all");
			assertEquals(2, all.length());
			// The order of get_all is not asserted, so Ann's row is picked by name.
			JSONObject ann = all.getJSONObject(0).getString("name").equals("Ann") ? all.getJSONObject(0) : all.getJSONObject(1);
			long id = ann.getLong("id");

			JSONObject one = new JSONObject(send("GET", "/" + id, null));
			assertEquals("Oslo", one.getString("city"));
			assertEquals(31, one.getInt("age"));

			// The PUT sends only age, and the read that follows checks that name is kept, so
			// fields that are not sent stay unchanged.
			assertEquals("{\"code\":1000}", send("PUT", "/" + id, "{\"age\":32}"));
			one = new JSONObject(send("GET", "/" + id, null));
			assertEquals(32, one.getInt("age"));
			assertEquals("Ann", one.getString("name"));

			// A delete answers with an empty body rather than a code object.
			assertEquals("", send("DELETE", "/" + id, null));
			// send requires status 200, so reading a deleted id must give an empty object rather
			// than an error status.
			assertTrue(new JSONObject(send("GET", "/" + id, null)).isEmpty());
			all = new JSONObject(send("GET", "", null)).getJSONArray("get_all");
			assertEquals(1, all.length());
			assertEquals("O'Neil", all.getJSONObject(0).getString("name"));

			// An empty POST body still gets status 200, but with code 1001.
			assertEquals("{\"code\":1001}", send("POST", "", ""));

			// console.txt holds stdout and stderr merged. The startup line must come first and the
			// server's own log lines must not appear there, because they go to logs/sysout.out.
			String console = Files.readString(home.resolve("console.txt"));
			assertTrue(console.startsWith("Product is Starting...."), console);
			assertFalse(console.contains("Tomcat/8.5"), console);
			assertTrue(Files.readString(home.resolve("logs/sysout.out")).contains("Starting ProtocolHandler"));

			// Uses the plain class path and the same home, so its port is already taken by the
			// first server. It has to exit by itself within 60 seconds and print the path of
			// server.xml.
			Process second = JavaProcess.start(home, "com.telbevex.fw.start.AMSProduct", home.resolve("second.txt"));
			assertTrue(second.waitFor(60, TimeUnit.SECONDS));
			assertTrue(Files.readString(home.resolve("second.txt")).contains("Port " + port
					+ " is Occupied.So change the port in " + home + "/conf/server.xml"));
		} finally {
			server.destroy();
			// Waiting lets the process release the port and its files before JUnit deletes the
			// folder.
			server.waitFor(30, TimeUnit.SECONDS);
		}
	}

	/**
	 * Files.walk visits each directory before its contents, so parent folders exist before files
	 * are copied into them. logs and work are not copied, so output from earlier runs stays
	 * behind.
	 */
	private int copyHome() throws Exception {
		Path source = Paths.get("home");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path from : (Iterable<Path>) files::iterator) {
				Path to = home.resolve(source.relativize(from).toString());
				if (Files.isDirectory(from))
					Files.createDirectories(to);
				else if (!from.startsWith(source.resolve("logs")) && !from.startsWith(source.resolve("work")))
					Files.copy(from, to);
			}
		}
		int port;
		// Port 0 lets the operating system pick a free port, which is read before the socket is
		// closed.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path serverXml = home.resolve("conf/server.xml");
		// Only the exact text port="8080" is replaced.
		Files.writeString(serverXml, Files.readString(serverXml).replace("port=\"8080\"", "port=\"" + port + "\""));
		Path dbConf = home.resolve("conf/db/db_connection.conf");
		Files.writeString(dbConf, Files.readString(dbConf).replace("database=amspos", "database=" + DB));
		return port;
	}

	/**
	 * Puts the product classes in lib/product_jar/product.jar and returns the test class path with
	 * the other classes in their own folder.
	 */
	private String productInJar() throws Exception {
		Path classes = Paths.get("target/classes").toAbsolutePath();
		Path framework = home.resolve("framework");
		try (Stream<Path> files = Files.walk(classes);
				JarOutputStream jar = new JarOutputStream(Files.newOutputStream(home.resolve("lib/product_jar/product.jar")))) {
			// Directories are mirrored into framework so that later file copies have a parent.
			// Classes under com/telbevex/product/ go into the jar and all others go into
			// framework.
			for (Path from : (Iterable<Path>) files::iterator) {
				String name = classes.relativize(from).toString();
				if (Files.isDirectory(from))
					Files.createDirectories(framework.resolve(name));
				else if (name.startsWith("com/telbevex/product/")) {
					jar.putNextEntry(new JarEntry(name));
					Files.copy(from, jar);
				} else
					Files.copy(from, framework.resolve(name));
			}
		}
		// Only the target/classes entry is swapped for the framework folder. Dependencies and test
		// classes stay on the path.
		return System.getProperty("java.class.path").replace(classes.toString(), framework.toString());
	}

	/**
	 * Tries up to 120 times, 500 ms apart, so about 60 seconds; any failed connect counts as not
	 * ready yet. On timeout the failure message is the product's console output.
	 */
	private void waitForDatabase() throws Exception {
		for (int i = 0; i < 120; i++) {
			try (Connection c = DriverManager.getConnection(DB_URL + DB, "postgres", "postgres")) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(500);
			}
		}
		throw new AssertionError(Files.readString(home.resolve("console.txt")));
	}

	private String send(String method, String path, String body) throws Exception {
		// A null body sends no body, for GET and DELETE; an empty string still sends an empty
		// body.
		HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(body);
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).method(method, publisher).build();
		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		// Every call must return status 200, and the response body becomes the failure message.
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}
}
