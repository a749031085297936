package com.velmetia.obf.reverseui;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import com.velmetia.codegen.util.ChangeSet;
import com.velmetia.obf.reverse.ReverseOptions;

/**
 * Select all resources of checked categories.
 */
public final class ChangeSelectionAdapter extends SelectionAdapter {
	private final boolean changed;
	private final boolean added;
	private final boolean deleted;
	private final ChangeTreeContentProvider contentProvider;
	private final ChangeSet<?> contentProvider2;
	private final CheckboxTreeViewer viewer;
	public ChangeSelectionAdapter(boolean changed, boolean added, boolean deleted, ChangeTreeContentProvider contentProvider, ChangeSet<?> contentProvider2, CheckboxTreeViewer viewer) {
		this.changed = changed;
		this.added = added;
		this.deleted = deleted;
		this.contentProvider = contentProvider;
		this.contentProvider2 = contentProvider2;
		this.viewer = viewer;
	}
	
	/**
	 * All three fixed flags are applied on every click, so a category whose flag is false is
	 * unchecked, not left alone.
	 */
	public void widgetSelected(SelectionEvent e) {
		setCategoryChecked( ChangeSet.ChangeKind.CHANGED, changed);
		setCategoryChecked( ChangeSet.ChangeKind.ADDED, added);
		setCategoryChecked( ChangeSet.ChangeKind.DELETED, deleted);
		// Only a ReverseOptions keeps the flags; for other change sets only the check states
		// change.
		if(contentProvider2 instanceof ReverseOptions){
			ReverseOptions reverseOptions = (ReverseOptions) contentProvider2;
			reverseOptions.setChanged(changed);
			reverseOptions.setAdded(added);
			reverseOptions.setDeleted(deleted);
		}
	}
	/**
	 * Each child is updated both in the change set and in the viewer. An unknown category has no
	 * children, so only its own node is touched.
	 */
	private void setCategoryChecked(ChangeSet.ChangeKind category, boolean checked){
		for (Object child : contentProvider.getChildren(category)) {
			((ChangeSet) contentProvider2).setChecked(child, category , checked);
			viewer.setChecked(child, checked);
		}
		viewer.setChecked(category, checked);
	}
}
