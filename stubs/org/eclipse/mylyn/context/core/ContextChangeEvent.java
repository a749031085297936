/*
 * Stand-in for Mylyn 3 context core (not served; only the Mylyn 2.0 core jars are): the event a
 * context manager sends its listeners when a context is activated or its elements change.
 */
package org.eclipse.mylyn.context.core;

import java.util.Collections;
import java.util.List;

public class ContextChangeEvent {

	public enum ContextChangeKind {
		PRE_ACTIVATED, ACTIVATED, DEACTIVATED, CLEARED, INTEREST_CHANGED, LANDMARKS_ADDED, LANDMARKS_REMOVED, ELEMENTS_DELETED
	}

	private final ContextChangeKind eventKind;
	private final String contextHandle;
	private final IInteractionContext context;
	private final List<IInteractionElement> elements;

	public ContextChangeEvent(ContextChangeKind eventKind, String contextHandle, IInteractionContext context, List<IInteractionElement> elements) {
		this.eventKind = eventKind;
		this.contextHandle = contextHandle;
		this.context = context;
		this.elements = elements != null ? elements : Collections.<IInteractionElement> emptyList();
	}

	public ContextChangeKind getEventKind() {
		return eventKind;
	}

	public String getContextHandle() {
		return contextHandle;
	}

	public IInteractionContext getContext() {
		return context;
	}

	/**
	 * The elements whose interest changed or that were deleted; empty for the other kinds.
	 */
	public List<IInteractionElement> getElements() {
		return elements;
	}
}
