/*
 * Mirrors a check or uncheck in the change tree into the ResourceChangeSet. A leaf resource under
 * a ChangeKind group is applied on its own. Checking a group node applies the new state to each of
 * its children and checks or unchecks those children in the viewer.
 */
package com.velmetia.obf.reverseui;

import com.velmetia.codegen.util.ResourceChangeSet;
import com.velmetia.codegen.util.ResourceChangeSet.ChangeKind;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;

public final class CheckedStateSyncListener implements ICheckStateListener {

    private final ChangeTreeContentProvider contentProvider;
    private final ResourceChangeSet<?> model;
    private final CheckboxTreeViewer viewer;

    public CheckedStateSyncListener(final ChangeTreeContentProvider contentProvider, final ResourceChangeSet<?> model, final CheckboxTreeViewer viewer) {
        this.contentProvider = contentProvider;
        this.model = model;
        this.viewer = viewer;
    }

    public void checkStateChanged(CheckStateChangedEvent event) {
        Object element = event.getElement();
        final boolean checked = event.getChecked();
        // The parent decides the case: a resource's parent is its ChangeKind, while a group node's
        // parent is the dialog's shared treeInput object, compared by identity.
        final Object parent = contentProvider.getParent(element);
        if (parent instanceof ChangeKind) {
            ((ResourceChangeSet) model).applyChange(element, (ChangeKind) parent, checked);
        } else {
            if (parent == ReverseFilesDialog.treeInput) {
                if (element instanceof ChangeKind) {
                    final ChangeKind kind = (ChangeKind) element;
                    Object[] changeSet = contentProvider.getChildren(kind);
                    for (Object o : changeSet) {
                        ((ResourceChangeSet) model).applyChange(o, kind, checked);
                        // setChecked fires no check event, so each child's model update above is
                        // needed alongside it.
                        viewer.setChecked(o, checked);
                    }
                }
            }
        }
    }
}
