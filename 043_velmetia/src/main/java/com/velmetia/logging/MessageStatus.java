/*
 * Wraps a LogMessage as a single, childless IStatus whose text, severity and plugin come from that
 * message. Format arguments and an optional exception share one data array, with the exception
 * always placed last, which is where getException looks for it. getMessage formats the text
 * through StatusLog.format only when data is present.
 */
package com.velmetia.logging;

import com.velmetia.logging.LogMessage.Severity;

import org.eclipse.core.runtime.IStatus;

public final class MessageStatus implements IStatus {

	private static final IStatus[] NO_CHILDREN = new IStatus[0];
	
	private static final Object[] NO_DATA = new Object[0]; 

	private final LogMessage messageKey;
	private final Object[] data;
	
	public MessageStatus(LogMessage messageKey) {
		this.messageKey = messageKey;
		this.data = null;
	}
	
	public MessageStatus(LogMessage messageKey, Throwable exception) {
		// An Object[] cannot match the Throwable parameter, so this resolves to the Object...
		// constructor. The exception becomes the only data element, and a null exception leaves no
		// data.
		this(messageKey, (exception == null) ? null : new Object[]{exception});
	}
	
	public MessageStatus(LogMessage messageKey, Throwable exception, Object... data) {
		this.messageKey = messageKey;
		
		if(exception != null) {
			if((data == null) || (data.length == 0)) {
				data = new Object[]{exception};
			} else {
				// Appends the exception after the arguments; for example, {"m"} plus e gives {"m",
				// e}. String.format ignores the extra trailing element.
				Object[] newData = new Object[data.length + 1];
				System.arraycopy(data, 0, newData, 0, data.length);
				newData[data.length] = exception;
				data = newData;
			}
		} else {
			data = normalizeData(data);
		}
		
		this.data = data;
	}
	
	public MessageStatus(LogMessage messageKey, Object... data) {
		this.messageKey = messageKey;
		this.data = normalizeData(data);
	}
	
	private static Object[] normalizeData(Object[] data) {
		// Empty input becomes null, so getMessage skips formatting and getException never indexes
		// element -1.
		return ((data == null) || (data.length == 0)) ? null : data;
	}
	
	public LogMessage getMessageKey() {
		return messageKey;
	}
	
	public Object[] getData() {
		if(data == null) {
			return NO_DATA;
		}
		
		// Returns a copy, so changing the returned array leaves the stored arguments untouched.
		Object[] result = new Object[data.length];
		System.arraycopy(data, 0, result, 0, data.length);
		
		return result;
	}
	
	public String getMessage() {
		return (data == null)
				? messageKey.getMessage()
				: StatusLog.format(messageKey.getMessage(), data);
	}

	public IStatus[] getChildren() {
		return NO_CHILDREN;
	}

	/**
	 * The code is the enum ordinal plus one, so MORE_LOG_MESSAGES (ordinal 3) gives 4; a message
	 * that is not an enum gives 0.
	 */
	public int getCode() {
		return (messageKey instanceof Enum<?>)
				? (((Enum<?>)messageKey).ordinal() + 1)
				: 0;
	}

	public Throwable getException() {
		return (data == null)
				? null
				: (data[data.length - 1] instanceof Throwable)
						? (Throwable) data[data.length - 1]
						: null;
	}

	public String getPlugin() {
		return messageKey.getPlugin();
	}

	public int getSeverity() {
		return messageKey.getSeverity().getCode();
	}

	public boolean isMultiStatus() {
		return false;
	}

	/**
	 * Only DEBUG maps to IStatus.OK, so it is the only severity treated as OK.
	 */
	public boolean isOK() {
		return ((messageKey.getSeverity() == Severity.DEBUG));
	}

	public boolean matches(int severityMask) {
		return (getSeverity() & severityMask) != 0;
	}

}
