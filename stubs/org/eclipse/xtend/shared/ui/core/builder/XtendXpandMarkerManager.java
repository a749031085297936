/*
 * Stand-in for the Xtend/Xpand shared UI marker manager (org.eclipse.xtend.shared.ui, not served):
 * puts problem markers for template errors on workspace files and removes them again.
 */
package org.eclipse.xtend.shared.ui.core.builder;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public final class XtendXpandMarkerManager {

	private XtendXpandMarkerManager() {
	}

	public static void deleteMarkers(IFile file) throws CoreException {
		if (file.exists()) {
			file.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		}
	}

	public static void addErrorMarker(IFile file, String message, int severity, int start, int end) throws CoreException {
		if (!file.exists()) {
			return;
		}
		IMarker marker = file.createMarker(IMarker.PROBLEM);
		marker.setAttribute(IMarker.MESSAGE, message);
		marker.setAttribute(IMarker.SEVERITY, severity);
		if (start >= 0 && end >= start) {
			marker.setAttribute(IMarker.CHAR_START, start);
			marker.setAttribute(IMarker.CHAR_END, end);
		}
	}
}
