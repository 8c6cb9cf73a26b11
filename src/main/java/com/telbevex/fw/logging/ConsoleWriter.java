package com.telbevex.fw.logging;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Writes to the console the program was started from. It holds its own stream on the standard
 * output descriptor, so it still reaches the console after System.out has been redirected.
 */
public class ConsoleWriter {

	private static PrintStream console = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

	public static void println(String message) {
		console.println(message);
	}
}
