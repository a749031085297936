/*
 * Presents an error-log LogEntry as an IStatus by passing most queries through to the entry. Child
 * entries are wrapped again on every call, while the text form is built once and cached.
 */
package com.velmetia.feedback;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.internal.views.log.LogEntry;

public class LogEntryStatus implements IStatus {

	private LogEntry logEntry;
	private String cachedText = null;

	public LogEntryStatus(LogEntry le) {
		logEntry = le;
	}

	/**
	 * Returns a fresh array of new wrappers on every call.
	 */
	public LogEntryStatus[] getChildEntries() {
		ArrayList<IStatus> children = collectChildren(logEntry);
		LogEntryStatus[] arr = new LogEntryStatus[children.size()];
		children.toArray(arr);
		return arr;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<IStatus> collectChildren(LogEntry e) {
		ArrayList<IStatus> entries = new ArrayList<IStatus>();
		// Children that are not LogEntry objects are skipped.
		for (Object child : e.getChildren(null)) {
			if (child instanceof LogEntry) {
				LogEntry logChild = (LogEntry) child;

				entries.add(new LogEntryStatus(logChild));
			}
		}

		return entries;
	}

	@Override
	public int getCode() {
		return logEntry.getCode();
	}

	@Override
	public Throwable getException() {
		// The entry's stack trace is exposed as text through getStack instead.
		return null;
	}

	@Override
	public String getMessage() {
		return logEntry.getMessage();
	}

	@Override
	public String getPlugin() {
		return logEntry.getPluginId();
	}

	@Override
	public int getSeverity() {
		return logEntry.getSeverity();
	}

	public String getStack() {
		return logEntry.getStack();
	}

	@Override
	public boolean isMultiStatus() {
		// Counts as a multi-status exactly when the entry has children.
		return logEntry.hasChildren();
	}

	@Override
	public boolean isOK() {
		return logEntry.isOK();
	}

	@Override
	public boolean matches(int severityMask) {
		// Bitwise test. For example, WARNING (2) against the mask ERROR|WARNING (6) gives 2 & 6 =
		// 2, so it matches.
		if ((logEntry.getSeverity() & severityMask) != 0)
			return true;

		return false;
	}

	@Override
	public IStatus[] getChildren() {
		return getChildEntries();
	}
	
	@Override
	public String toString() {
		// The text is built on the first call only; later changes to the entry are not reflected.
		if (cachedText == null) {
			// 4096 is only the initial buffer capacity; the writer grows as needed.
			CharArrayWriter writer = new CharArrayWriter(4096);
		      PrintWriter pw = new PrintWriter(writer);
		      pw.println(logEntry.getSeverityText());
		      pw.println(logEntry.getDate());
		      pw.println(logEntry.getMessage());

		      if (logEntry.getStack() != null) {
		        pw.println();
		        pw.println(logEntry.getStack());
		      }

		      pw.close();

		      cachedText = writer.toString();
		}
		
		return cachedText;
	}
}
