/*
 * Adapts a log entry to IStatus so it can serve as a bug report's status. Code, message, plugin,
 * severity and OK state are read straight from the entry, and the entry's LogEntry children are
 * wrapped as child statuses each time they are asked for. No exception object is exposed; the
 * stack trace is available as text through getStackTrace and is also part of toString, which
 * builds its text once and caches it.
 */
package com.velmetia.bugreport;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.internal.views.log.AbstractEntry;
import org.eclipse.ui.internal.views.log.LogEntry;

public class LogEntryStatus implements IStatus {

	private LogEntry entry;
	/**
	 * Cache for toString, null until the first call.
	 */
	private String text = null;

	public LogEntryStatus(LogEntry entry) {
		super();
		this.entry = entry;
	}

	public LogEntryStatus[] getChildEntries() {
		ArrayList<IStatus> children = collectChildren(entry);
		return children.toArray(new LogEntryStatus[children.size()]);
	}

	private ArrayList<IStatus> collectChildren(LogEntry entry) {
		ArrayList<IStatus> result = new ArrayList<IStatus>();

		// Children that are not LogEntry instances are skipped, so the result can be shorter than
		// the entry's child list. A new wrapper is made for each child on every call.
		for (AbstractEntry e : entry.getChildren(null)) {
			if (e instanceof LogEntry) {
				LogEntry child = (LogEntry)e;
				result.add(new LogEntryStatus(child));
			}
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IStatus#getChildren()
	 */
	public IStatus[] getChildren() {
		return getChildEntries();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IStatus#getCode()
	 */
	public int getCode() {
		return entry.getCode();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IStatus#getException()
	 */
	public Throwable getException() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IStatus#getMessage()
	 */
	public String getMessage() {
		return entry.getMessage();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IStatus#getPlugin()
	 */
	public String getPlugin() {
		return this.entry.getPluginId();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IStatus#getSeverity()
	 */
	public int getSeverity() {
		return entry.getSeverity();
	}

	public String getStackTrace() {
		return entry.getStack();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IStatus#isMultiStatus()
	 */
	public boolean isMultiStatus() {
		return entry.hasChildren();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IStatus#isOK()
	 */
	public boolean isOK() {
		return entry.isOK();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.IStatus#matches(int)
	 */
	public boolean matches(int severityMask) {
		// True when the entry's severity shares any bit with the mask; for example, WARNING
		// against WARNING|ERROR matches.
		if ((entry.getSeverity() & severityMask) != 0) return true;
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		if (text == null) {
			// The text is severity, date and message on separate lines, then a blank line and the
			// stack trace when there is one.
			CharArrayWriter text = new CharArrayWriter(4096);

			PrintWriter writer = new PrintWriter(text);
			writer.println(entry.getSeverityText());
			writer.println(entry.getDate());
			writer.println(entry.getMessage());
			if (entry.getStack() != null) {
				writer.println();
				writer.println(entry.getStack());
			}
			writer.close();

			this.text = text.toString();
		}

		return this.text;
	}

}
