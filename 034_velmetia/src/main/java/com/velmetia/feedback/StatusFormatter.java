package com.velmetia.feedback;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;

/**
 * Turns a status, e.g. an entry of the error log, into the text of a bug report.
 */
public class StatusFormatter {

	/**
	 * The first line of the status message, as a one-line summary.
	 */
	public String formatSummary(IStatus status) {
		String message = status.getMessage();
		if (message == null) {
			return null;
		}
		int end = message.indexOf('\n');
		return (end < 0 ? message : message.substring(0, end)).trim();
	}

	/**
	 * Severity, plug-in, code, message and stack trace of the status, followed by its children,
	 * indented.
	 */
	public String formatDetails(IStatus status) {
		StringWriter text = new StringWriter();
		PrintWriter writer = new PrintWriter(text);
		append(writer, status, "");
		writer.flush();
		return text.toString();
	}

	private void append(PrintWriter writer, IStatus status, String indent) {
		writer.println(indent + severityText(status.getSeverity()) + " in " + status.getPlugin() + " (code " + status.getCode() + ")");
		writer.println(indent + status.getMessage());
		String stack = stackTraceOf(status);
		if (stack != null) {
			writer.println(stack);
		}
		IStatus[] children = status.getChildren();
		if (children != null) {
			for (IStatus child : children) {
				append(writer, child, indent + "  ");
			}
		}
	}

	private String stackTraceOf(IStatus status) {
		if (status.getException() != null) {
			StringWriter stack = new StringWriter();
			status.getException().printStackTrace(new PrintWriter(stack));
			return stack.toString();
		}
		// error log entries keep their stack trace only as text
		if (status instanceof LogEntryStatus) {
			return ((LogEntryStatus) status).getStack();
		}
		if (status instanceof com.velmetia.bugreport.LogEntryStatus) {
			return ((com.velmetia.bugreport.LogEntryStatus) status).getStackTrace();
		}
		return null;
	}

	private static String severityText(int severity) {
		switch (severity) {
		case IStatus.ERROR:
			return "Error";
		case IStatus.WARNING:
			return "Warning";
		case IStatus.INFO:
			return "Info";
		case IStatus.CANCEL:
			return "Cancel";
		default:
			return "OK";
		}
	}
}
