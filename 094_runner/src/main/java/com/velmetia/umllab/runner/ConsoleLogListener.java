/*
 * Writes platform log entries to standard output as indented plain text. The platform calls
 * logging for each status, and log writes it under the instance lock, then flushes. logStatus
 * prints the severity label and message, then the exception's stack trace, then each child status
 * two spaces deeper. The stack trace gets an extra root section when the exception wraps another.
 * All methods share the one buffered writer, so output reaches the console at each flush.
 */
package com.velmetia.umllab.runner;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.BundleException;

public class ConsoleLogListener implements ILogListener {

	private final static char SPACE = ' ';
	private final static String LINE_SEPARATOR;
	static {
		final String property = System.getProperty("line.separator");
		LINE_SEPARATOR = property == null ? "\n" : property;
	}

	private final BufferedWriter writer;

	public ConsoleLogListener() {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(System.out, "UTF-8"));
		} catch (final UnsupportedEncodingException e) {
			writer = new BufferedWriter(new OutputStreamWriter(System.out));
		}
		this.writer = writer;
	}

	/**
	 * The plugin id is ignored. Write errors are reported on standard error instead of being
	 * thrown back into the platform log, but an unknown severity or a failed flush still escapes
	 * as an unchecked exception.
	 */
	@Override
	public void logging(IStatus status, String plugin) {
		try {
			this.log(status);
		} catch (final IOException e) {
			System.err.println("Error logging to the console.");
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Synchronized so statuses logged from several threads do not interleave in the shared writer.
	 */
	private synchronized void log(IStatus status) throws IOException {
		this.logStatus(0, status);
		try {
			this.writer.flush();
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void logStatus(int indent, IStatus status) throws IOException {
		this.writeIndented(indent, this.toSeverityString(status.getSeverity()));
		this.writer.append(SPACE);
		this.writer.append(status.getMessage());
		this.writer.append(LINE_SEPARATOR);

		final Throwable exception = status.getException();
		if (exception != null) {
			this.writeLines(indent, this.getStackTrace(exception));
		}

		final IStatus[] children = status.getChildren();
		if (children != null && children.length > 0) {
			indent = indent + 2;
			for (final IStatus child : children) {
				this.logStatus(indent, child);
			}
		}
	}

	/**
	 * Most labels are padded to six characters so messages line up; a value outside the five
	 * constants throws.
	 */
	private String toSeverityString(int severity) {
		switch (severity) {
			case IStatus.CANCEL:
				return "CANCEL";
			case IStatus.ERROR:
				return "ERROR ";
			case IStatus.WARNING:
				return "WARN  ";
			case IStatus.INFO:
				return "INFO  ";
			case IStatus.OK:
				return "OK  ";
		}
		throw new IllegalStateException("Unknown severity level: " + severity);
	}

	private void writeLines(int indent, String name) throws IOException {
		// Each character of the separator is a delimiter, so with "\r\n" both characters split and
		// the empty tokens between them are skipped; blank lines are not written.
		final StringTokenizer tokenizer = new StringTokenizer(name, LINE_SEPARATOR);
		while (tokenizer.hasMoreTokens()) {
			this.writeIndented(indent, tokenizer.nextToken());
			this.writer.append(LINE_SEPARATOR);
		}
	}

	private void writeIndented(int indent, String name) throws IOException {
		for (int i = 0; i < indent; i++) {
			this.writer.append(SPACE);
		}
		this.writer.append(name);
	}

	private String getStackTrace(Throwable throwable) {
		final StringWriter stringWriter = new StringWriter();
		final PrintWriter writer = new PrintWriter(stringWriter);
		throwable.printStackTrace(writer);

		// Check for root exception
		final Throwable rootException = this.findRootException(throwable);
		if (rootException != null) {
			writer.println("Root exception:");
			rootException.printStackTrace(writer);
		}

		return stringWriter.toString();
	}

	/**
	 * For an InvocationTargetException wrapping a BundleException that wraps an IOException, the
	 * first step yields the BundleException, the recursion yields the IOException, and that is
	 * returned. Any other exception type gives null, so no root section is written.
	 */
	private Throwable findRootException(Throwable exception) {
		Throwable rootException = null;

		if (exception instanceof BundleException) {
			rootException = ((BundleException) exception).getNestedException();
		}
		if (exception instanceof InvocationTargetException) {
			rootException = ((InvocationTargetException) exception).getTargetException();
		}

		if (rootException instanceof InvocationTargetException || rootException instanceof BundleException) {
			final Throwable deeperRootException = this.findRootException(rootException);
			// A wrapper whose nested exception is null is itself kept as the root.
			rootException = deeperRootException != null ? deeperRootException : rootException;
		}
		return rootException;
	}
}
