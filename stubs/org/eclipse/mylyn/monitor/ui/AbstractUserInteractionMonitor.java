/*
 * Stand-in for Mylyn 3 monitor UI (not served): a workbench selection listener that turns the
 * selections it accepts into selection events of the active context.
 */
package org.eclipse.mylyn.monitor.ui;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.mylyn.context.core.AbstractContextStructureBridge;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.monitor.core.InteractionEvent;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractUserInteractionMonitor implements ISelectionListener {

	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (selection != null && !selection.isEmpty()) {
			handleWorkbenchPartSelection(part, selection, true);
		}
	}

	protected abstract void handleWorkbenchPartSelection(IWorkbenchPart part, ISelection selection, boolean contributeToContext);

	/**
	 * Reports the selection of the object to the context manager, when a bridge knows the object
	 * and the selection counts for the context.
	 */
	protected InteractionEvent handleElementSelection(IWorkbenchPart part, Object selectedElement, boolean contributeToContext) {
		AbstractContextStructureBridge bridge = ContextCore.getStructureBridge(selectedElement);
		if (bridge == null || !contributeToContext) {
			return null;
		}
		String handle = bridge.getHandleIdentifier(selectedElement);
		if (handle == null) {
			return null;
		}
		InteractionEvent event = new InteractionEvent(InteractionEvent.Kind.SELECTION, bridge.getContentType(), handle,
				part != null ? part.getSite().getId() : null);
		ContextCore.getContextManager().processInteractionEvent(event);
		return event;
	}
}
