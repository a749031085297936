/*
 * Drop listener for local selections that keeps only the Java elements of a dropped tree
 * selection. It first runs its parent's file-path handling, then replaces the request's objects
 * with the Java elements. The objects become null when the data is not a tree selection or holds
 * no Java element.
 */
package com.velmetia.obf.dnd;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.util.LocalSelectionTransfer;

public class JavaElementDropListener extends FileDropListener {

    public JavaElementDropListener(EditPartViewer viewer) {
        super(viewer, LocalSelectionTransfer.getTransfer());
    }

    @Override
    protected void updateTargetRequest() {
        super.updateTargetRequest();
        List<IJavaElement> javaElements = null;
        final Object data = getCurrentEvent().data;
        if (data instanceof TreeSelection) {
            for (final Object element : (TreeSelection) data) {
                if (element instanceof IJavaElement) {
                    final IJavaElement javaElement = (IJavaElement) element;
                    if (javaElements == null)
                        javaElements = new ArrayList<IJavaElement>();
                    javaElements.add(javaElement);
                }
            }
        }
        getDropRequest().setObjects(javaElements);
    }
}
