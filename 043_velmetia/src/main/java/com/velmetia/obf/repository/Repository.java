package com.velmetia.obf.repository;

import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.context.Context;
import com.velmetia.obf.handling.ErrorHandler;
import com.velmetia.obf.readonly.ReadOnlyHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Guards the objects that a copy or paste touches. Every access is announced to it through
 * {@link #notify(Notification)}; its read-only handlers may veto changes, and problems are passed to
 * its error handlers. The feature access tells the class and field handlers of the objects.
 */
public class Repository {
	/**
	 * A message sent to the repository's processing.
	 */
	public static final class Message {
		public enum Type {
			BEFORE_CHANGE, AFTER_CHANGE
		}

		private Message() {
		}
	}

	private final List<ReadOnlyHandler> readOnlyHandlers = new ArrayList<ReadOnlyHandler>();
	private final List<ErrorHandler> errorHandlers = new ArrayList<ErrorHandler>();
	private FeatureAccessModule featureAccess;

	public Repository() {
	}

	public void setFeatureAccess(FeatureAccessModule featureAccess) {
		this.featureAccess = featureAccess;
	}

	/**
	 * The feature access that knows the class handlers of the guarded objects.
	 */
	public FeatureAccessModule getClassRegistry() {
		return featureAccess;
	}

	public void addReadOnlyHandler(ReadOnlyHandler handler) {
		readOnlyHandlers.add(handler);
	}

	public void addErrorHandler(ErrorHandler handler) {
		errorHandlers.add(handler);
	}

	/**
	 * Announces an access before it happens and again after it.
	 */
	public void notify(Notification notification, Runnable access) {
		process(notification, Message.Type.BEFORE_CHANGE);
		access.run();
		process(notification, Message.Type.AFTER_CHANGE);
	}

	/**
	 * Announces an access that is about to happen.
	 */
	public void notify(Notification notification) {
		process(notification, Message.Type.BEFORE_CHANGE);
	}

	/**
	 * Lets each read-only handler check the context before a change.
	 */
	protected void process(final Context context, final Message.Type messageType) {
		if (messageType == Message.Type.BEFORE_CHANGE) {
			for (ReadOnlyHandler handler : readOnlyHandlers) {
				handler.check(context);
			}
		}
	}

	/**
	 * Passes a problem to every error handler in the order they were added. A handler may throw to
	 * stop the copy or paste.
	 */
	public void handleError(ErrorHandler.Kind kind, int index, String message, Throwable exception, Object object) {
		for (ErrorHandler handler : errorHandlers) {
			handler.report(kind, index, message, exception, object);
		}
	}
}
