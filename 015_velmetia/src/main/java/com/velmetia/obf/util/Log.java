package com.velmetia.obf.util;

/**
 * The trace of the layout algorithms. It is silent unless enabled; then it writes to System.err.
 */
public class Log {
	/** Whether messages are written. */
	public static boolean enabled;

	private Log() {
	}

	public static void print(String s) {
		if (enabled) {
			System.err.print(s);
		}
	}

	public static void println(String s) {
		if (enabled) {
			System.err.println(s);
		}
	}

	public static void log(String s) {
		println(s);
	}

	/** A message of the given detail level. */
	public static void log(int level, String s) {
		println(s);
	}

	/** A message from the given algorithm. */
	public static void log(Object source, String s) {
		println(source.getClass().getName() + ": " + s);
	}

	public static void debug(Object source, String s) {
		log(source, s);
	}

	/** The start of an algorithm's run. */
	public static void begin(Object source, String name) {
		log(source, name);
	}

	public static void trace(Object o) {
		println(String.valueOf(o));
	}
}
