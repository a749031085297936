/*
 * Stand-in for Mylyn 3 context core (not served): the manager of the active task context.
 */
package org.eclipse.mylyn.context.core;

import java.util.Collection;

import org.eclipse.mylyn.monitor.core.InteractionEvent;

public interface IInteractionContextManager {

	IInteractionContext getActiveContext();

	boolean isContextActive();

	void activateContext(String handleIdentifier);

	void deactivateContext(String handleIdentifier);

	IInteractionElement getElement(String handleIdentifier);

	/**
	 * Adds the event to the active context; returns the element it concerns, or null without an
	 * active context.
	 */
	IInteractionElement processInteractionEvent(InteractionEvent event);

	void deleteElements(Collection<IInteractionElement> elements);

	void addListener(AbstractContextListener listener);

	void removeListener(AbstractContextListener listener);
}
