/*
 * Keeps the change set in step with the checkbox tree. Checking a file node applies that one
 * change under its group. Checking a group node applies the same state to every child and updates
 * their boxes in the viewer. Nodes whose parent is neither a group nor the root input change
 * nothing.
 */
package com.velmetia.obf.reverse;

import com.velmetia.obf.reverseui.ChangeTreeContentProvider;
import com.velmetia.codegen.util.ResourceChangeSet;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;

public final class SubtreeCheckListener implements ICheckStateListener {
    
    private final ChangeTreeContentProvider contentProvider;
    private final ResourceChangeSet<?> codeModel;
    private final CheckboxTreeViewer viewer;

    public SubtreeCheckListener(final ChangeTreeContentProvider contentProvider, final ResourceChangeSet<?> codeModel, final CheckboxTreeViewer viewer) {
        this.contentProvider = contentProvider;
        this.codeModel = codeModel;
        this.viewer = viewer;
    }

    @Override
    public void checkStateChanged(final CheckStateChangedEvent event) {
        Object element = event.getElement();
        boolean checked = event.getChecked();
        Object parent = this.contentProvider.getParent(element);
        // The content provider decides the node's place: a file's parent is its ChangeKind group,
        // and a group's parent is the root input.
        if (parent instanceof ResourceChangeSet.ChangeKind) {
            ResourceChangeSet.ChangeKind g = (ResourceChangeSet.ChangeKind) parent;
            ((ResourceChangeSet) this.codeModel).applyChange(element, g, checked);
        } else if (parent == ReverseFilesDialog.ROOT_INPUT) {
            // a whole group was (un)checked: apply the state to all of its children
            if (element instanceof ResourceChangeSet.ChangeKind) {
                ResourceChangeSet.ChangeKind g = (ResourceChangeSet.ChangeKind) element;
                Object[] children = this.contentProvider.getChildren(g);
                for (Object o : children) {
                    ((ResourceChangeSet) this.codeModel).applyChange(o, g, checked);
                    // Without this, the child boxes would keep their old look even though the
                    // change set now holds the new state.
                    this.viewer.setChecked(o, checked);
                }
            }
        }
    }
}
