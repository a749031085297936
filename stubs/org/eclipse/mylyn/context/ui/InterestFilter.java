/*
 * Stand-in for Mylyn 3 context UI (not served): a viewer filter that shows only the elements of
 * the active context that are interesting, their parents, and the roots.
 */
package org.eclipse.mylyn.context.ui;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.mylyn.context.core.AbstractContextStructureBridge;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.core.IInteractionElement;

public class InterestFilter extends ViewerFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (!ContextCore.getContextManager().isContextActive() || isRootElement(element)) {
			return true;
		}
		AbstractContextStructureBridge bridge = ContextCore.getStructureBridge(element);
		if (bridge == null) {
			return false;
		}
		if (!bridge.canFilter(element)) {
			return true;
		}
		String handle = bridge.getHandleIdentifier(element);
		if (handle == null) {
			return false;
		}
		for (IInteractionElement interesting : ContextCore.getContextManager().getActiveContext().getInteresting()) {
			AbstractContextStructureBridge elementBridge = ContextCore.getStructureBridge(interesting.getContentType());
			String ancestor = interesting.getHandleIdentifier();
			for (int depth = 0; ancestor != null && depth < 100; depth++) {
				if (ancestor.equals(handle)) {
					return true;
				}
				ancestor = elementBridge == null ? null : elementBridge.getParentHandle(ancestor);
			}
		}
		return false;
	}

	protected boolean isRootElement(Object object) {
		return false;
	}
}
