package com.velmetia.obf.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace output of the layout algorithms, written to the "com.velmetia.layout" logger (at FINE,
 * errors at SEVERE).
 */
public final class Diagnostics {
	private static final Logger LOG = Logger.getLogger("com.velmetia.layout");

	private Diagnostics() {
	}

	public static void print(Object message) {
		LOG.fine(String.valueOf(message));
	}

	public static void printInline(String message) {
		LOG.finer(message);
	}

	public static void log(String message) {
		LOG.fine(message);
	}

	/**
	 * A message of the source at the given level (larger is less important).
	 */
	public static void log(Object source, int level, String message) {
		LOG.log(level <= 0 ? Level.INFO : Level.FINE, source.getClass().getSimpleName() + ": " + message);
	}

	public static void info(Object source, String message) {
		LOG.info(source.getClass().getSimpleName() + ": " + message);
	}

	public static void trace(Object source, String message) {
		LOG.finest(source.getClass().getSimpleName() + ": " + message);
	}

	public static void error(String message) {
		LOG.severe(message);
	}
}
