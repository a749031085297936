package com.velmetia.obf.errors;

/**
 * A reportable message: a format string with positional "%s" placeholders, its category and the
 * id of the plugin that reports it.
 */
public interface ErrorCode
{
	/**
	 * Categories of reported messages. The first five are severities; the others name the
	 * subsystem a message comes from. Trace categories are off unless enabled.
	 */
	public enum ErrorCategory
	{
		FATAL, ERROR, WARNING, INFO, DEBUG,
		GENERAL, INTERNAL_ERROR, FILE_IO, USAGES, CONTENT_TYPE, CODE_GENERATION, NOT_IMPLEMENTED,
		UNDEFINED_TARGET, UNEXPECTED, UNEXPECTED_EVENT,
		TIMINGS, SEARCH_TRACE, FRAGMENT_FINDER_TRACE;

		/**
		 * The IStatus severity a message of this category is reported with.
		 */
		public int getSeverity()
		{
			switch (this)
			{
			case FATAL:
			case ERROR:
			case INTERNAL_ERROR:
			case FILE_IO:
			case CODE_GENERATION:
			case USAGES:
				return org.eclipse.core.runtime.IStatus.ERROR;
			case WARNING:
			case GENERAL:
			case CONTENT_TYPE:
			case NOT_IMPLEMENTED:
			case UNDEFINED_TARGET:
			case UNEXPECTED:
			case UNEXPECTED_EVENT:
				return org.eclipse.core.runtime.IStatus.WARNING;
			default:
				return org.eclipse.core.runtime.IStatus.INFO;
			}
		}

		/**
		 * Debug output and traces are only reported when switched on.
		 */
		public boolean isTrace()
		{
			return this == DEBUG || this == TIMINGS || this == SEARCH_TRACE || this == FRAGMENT_FINDER_TRACE;
		}
	}

	public String getMessage();

	public ErrorCategory getCategory();

	public String getPlugin();
}
