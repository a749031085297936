/*
 * Defines a log message as text plus a severity and a plugin id; each severity carries both an
 * Eclipse status code and a java.util.logging level.
 */
package com.velmetia.logging;

import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;

public interface LogMessage {
	
	public enum Severity {
		DEBUG(IStatus.OK, Level.FINEST),
		INFO(IStatus.INFO, Level.INFO),
		WARNING(IStatus.WARNING, Level.WARNING),
		ERROR(IStatus.ERROR, Level.SEVERE);
		
		private final int code;
		private final java.util.logging.Level javaLevel;
		
		Severity(int code, java.util.logging.Level javaLevel) {
			this.code = code;
			this.javaLevel = javaLevel;
		}
		
		public int getCode() {
			return code;
		}
		
		/**
		 * Returns the first severity whose status code matches, or null when none does; for
		 * example, IStatus.CANCEL maps to no constant.
		 */
		public static Severity fromCode(int code) {
			for(Severity next : values()) {
				if(next.getCode() == code) {
					return next;
				}
			}
			
			return null;
		}

		public java.util.logging.Level getJavaLevel() {
			return javaLevel;
		}
		
	}

	String getMessage();
	
	Severity getSeverity();
	
	String getPlugin();
	
}
