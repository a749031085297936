/*
 * Passes on selected objects from workbench selection events, but only those the structure bridge
 * given to the constructor accepts, with one handleElementSelection call for each.
 */
package com.velmetia.obf.li;

import java.util.Iterator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.mylyn.context.core.AbstractContextStructureBridge;
import org.eclipse.mylyn.monitor.ui.AbstractUserInteractionMonitor;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Selection monitor that forwards selected elements accepted by the structure bridge
 */
public class UmlSelectionMonitor extends AbstractUserInteractionMonitor {

	private final AbstractContextStructureBridge bridge;

	public UmlSelectionMonitor(AbstractContextStructureBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	public void handleWorkbenchPartSelection(IWorkbenchPart part, ISelection selection, boolean contribute) {
		// A selection that is not structured is ignored. An empty structured selection makes no
		// calls, and objects the bridge rejects are skipped without stopping the loop.
		if (selection instanceof IStructuredSelection) {
			for (Iterator<?> it = ((IStructuredSelection) selection).iterator(); it.hasNext();) {
				Object selectedObject = it.next();
				if (bridge.acceptsObject(selectedObject)) {
					handleElementSelection(part, selectedObject, contribute);
				}
			}
		}
	}
}
