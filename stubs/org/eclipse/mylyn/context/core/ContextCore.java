/*
 * Stand-in for Mylyn 3 context core (not served): access to the context manager and the structure
 * bridges.
 */
package org.eclipse.mylyn.context.core;

import org.eclipse.mylyn.internal.context.core.ContextCorePlugin;

public final class ContextCore {

	private ContextCore() {
	}

	public static IInteractionContextManager getContextManager() {
		return ContextCorePlugin.getContextManager();
	}

	/**
	 * The bridge that accepts the object, or null.
	 */
	public static AbstractContextStructureBridge getStructureBridge(Object object) {
		return ContextCorePlugin.getDefault().getStructureBridge(object);
	}

	/**
	 * The bridge of the content type, or null.
	 */
	public static AbstractContextStructureBridge getStructureBridge(String contentType) {
		return ContextCorePlugin.getDefault().getStructureBridge(contentType);
	}
}
