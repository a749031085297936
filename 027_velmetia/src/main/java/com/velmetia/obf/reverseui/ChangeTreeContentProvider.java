package com.velmetia.obf.reverseui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import com.velmetia.codegen.util.ChangeSet;

/**
 * Content provider for the tree in the ReloadTemplatesDialog.
 */
public final class ChangeTreeContentProvider implements ITreeContentProvider {
	private final Map<Object,Object[]> data;
	private final boolean showAll;
	/**
	 * Child arrays are copied once here, so later changes to the change set do not show until a
	 * new provider is made.
	 */
	public ChangeTreeContentProvider(boolean showAll, ChangeSet<?> changes) {
		this.showAll = showAll;
		data = new HashMap<Object, Object[]>();
		List<ChangeSet.ChangeKind> rootNodes = new ArrayList<ChangeSet.ChangeKind>();
		// Without showAll, empty categories are left out of the roots but still keep their empty
		// child array.
		if(showAll || !changes.getChangedResources().isEmpty())
			rootNodes.add(ChangeSet.ChangeKind.CHANGED);
		if(showAll || !changes.getAddedResources().isEmpty())
			rootNodes.add(ChangeSet.ChangeKind.ADDED);
		if(showAll || !changes.getDeletedResources().isEmpty())
			rootNodes.add(ChangeSet.ChangeKind.DELETED);
		// The viewer input must be ReverseFilesDialog.treeInput, because the roots are stored
		// under that key.
		data.put(ReverseFilesDialog.treeInput, rootNodes.toArray());
		data.put(ChangeSet.ChangeKind.CHANGED, changes.getChangedResources().toArray());
		data.put(ChangeSet.ChangeKind.ADDED, changes.getAddedResources().toArray());
		data.put(ChangeSet.ChangeKind.DELETED, changes.getDeletedResources().toArray());
	}
	@Override
	public Object[] getChildren(Object parentElement) {
		Object[] result = (Object[]) data.get(parentElement);
		if(result != null)
			return result;
		return new Object[0];
	}
	@Override
	public Object getParent(Object element) {
		if(element == ReverseFilesDialog.treeInput)
			return null;
		// Matches by identity, not equals. An element held by two categories yields whichever
		// comes first in HashMap order.
		for (Map.Entry<Object, Object[]> entry : data.entrySet()) {
			for (Object childObject : entry.getValue()) {
				if(element == childObject)
					return entry.getKey();
			}
		}
		// An unknown element throws; only a category hidden because it is empty returns null.
		if(showAll || element instanceof ChangeSet.ChangeKind == false)
			throw new IllegalArgumentException();
		return null;
	}
	@Override
	public boolean hasChildren(Object element) {
		Object[] result = getChildren(element);
		if(result.length > 0)
			return true;
		return false;
	}
	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}
	@Override
	public void dispose() {
	}
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		viewer.refresh();
	}
}
