package com.telbevex.fw;

import java.io.File;
import java.nio.file.Path;

/**
 * Starts a main class of this project as its user does: a new JVM with -Dhome and the test class
 * path, its console written to a file.
 */
public class JavaProcess {

	public static Process start(Path home, String mainClass, Path console) throws Exception {
		return start(home, System.getProperty("java.class.path"), mainClass, console);
	}

	public static Process start(Path home, String classPath, String mainClass, Path console) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder builder = new ProcessBuilder(java, "-Dhome=" + home, "-cp", classPath, mainClass);
		builder.redirectErrorStream(true);
		builder.redirectOutput(console.toFile());
		return builder.start();
	}
}
