package com.velmetia.obf.handling;

/**
 * Receives the problems found while copying or pasting objects.
 */
public abstract class ErrorHandler {
	public enum Kind {
		/** A guarded object may not be changed. */
		READ_ONLY,
		/** A referenced object could not be resolved. */
		REFERENCE,
		/** A field could not be read or written. */
		FIELD,
		/** An object could not be created. */
		INSTANTIATION
	}

	/**
	 * Passes a problem to {@link #handle}.
	 */
	public final void report(Kind kind, int index, String message, Throwable exception, Object object) {
		handle(kind, index, message, exception, object);
	}

	/**
	 * @param kind what went wrong
	 * @param index the position of the object in the copied data, or -1
	 * @param message a description of the problem
	 * @param exception the cause, or null
	 * @param object the object concerned, or null
	 */
	protected abstract void handle(Kind kind, int index, String message, Throwable exception, Object object)
			throws PasteFailedException, HandlingException;
}
