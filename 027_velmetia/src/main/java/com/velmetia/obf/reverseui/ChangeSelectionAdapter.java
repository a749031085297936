/*
 * Applies a fixed choice of included change kinds when its widget is selected. For each kind it
 * passes the flag to the change set for every child the tree holds and mirrors it in the viewer's
 * check marks. In the reload dialog it is built with all three flags true, so choosing the
 * reload-all option checks everything again.
 */
package com.velmetia.obf.reverseui;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import com.velmetia.codegen.util.ResourceChangeSet;
import com.velmetia.obf.reverse.persistence.ResourceChanges;

/**
 * Select all resources of checked categories.
 */
public final class ChangeSelectionAdapter extends SelectionAdapter {
	/**
	 * Fixed at construction, so every selection applies the same choice.
	 */
	private final boolean changed;
	private final boolean added;
	private final boolean deleted;
	private final ChangeTreeContentProvider contentProvider;
	private final ResourceChangeSet<?> contentProvider2;
	private final CheckboxTreeViewer viewer;
	public ChangeSelectionAdapter(boolean changed, boolean added, boolean deleted, ChangeTreeContentProvider contentProvider, ResourceChangeSet<?> contentProvider2, CheckboxTreeViewer viewer) {
		this.changed = changed;
		this.added = added;
		this.deleted = deleted;
		this.contentProvider = contentProvider;
		this.contentProvider2 = contentProvider2;
		this.viewer = viewer;
	}
	
	public void widgetSelected(SelectionEvent e) {
		setCategoryChecked( ResourceChangeSet.ChangeKind.CHANGED_RESOURCES, changed);
		setCategoryChecked( ResourceChangeSet.ChangeKind.ADDED_RESOURCES, added);
		setCategoryChecked( ResourceChangeSet.ChangeKind.REMOVED_RESOURCES, deleted);
		// Only a ResourceChanges keeps the flags; for other change sets only the check states
		// change.
		if(contentProvider2 instanceof ResourceChanges){
			ResourceChanges reverseOptions = (ResourceChanges) contentProvider2;
			reverseOptions.setChanged(changed);
			reverseOptions.setAdded(added);
			reverseOptions.setDeleted(deleted);
		}
	}
	/**
	 * Children come from the content provider's arrays, so only resources that were present when
	 * the tree was built are updated. The category node itself is set after its children, even
	 * when it has none.
	 */
	private void setCategoryChecked(ResourceChangeSet.ChangeKind category, boolean checked){
		for (Object child : contentProvider.getChildren(category)) {
			((ResourceChangeSet) contentProvider2).applyChange(child, category , checked);
			viewer.setChecked(child, checked);
		}
		viewer.setChecked(category, checked);
	}
}
