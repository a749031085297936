/*
 * Turns a local selection dropped on the viewer into the drop request's objects. The inherited
 * update sets location, detail and any file resources, then the Java elements found in a tree
 * selection are collected.
 */
package com.velmetia.obf.dnd;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.TreeSelection;

public class JavaElementDropTargetListener extends FileDropTargetListener {

	public JavaElementDropTargetListener(EditPartViewer viewer) {
		super(viewer, LocalSelectionTransfer.getTransfer());
	}

	@Override
	protected void updateTargetRequest() {
		super.updateTargetRequest();
		List<IJavaElement> list = null;
		Object data = getCurrentEvent().data;
		if (data instanceof TreeSelection) {
			for (Object o : (TreeSelection)data) {
				if (o instanceof IJavaElement) {
					if (list == null)
						list = new ArrayList<IJavaElement>();
					list.add((IJavaElement)o);
				}
			}
		}
		// Replaces whatever the superclass stored, so the objects stay null when the data holds no
		// Java element.
		getRequest().setObjects(list);
	}
}
