/*
 * Serves a two-level tree from a ResourceChangeSet: the viewer input maps to change-kind nodes,
 * and each kind maps to its resources. All arrays are built once in the constructor into one map,
 * and the other methods only read from it. Later changes to the set do not show until a new
 * provider is made.
 */
package com.velmetia.obf.reverseui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import com.velmetia.codegen.util.ResourceChangeSet;

/**
 * Content provider for the tree in the ReloadTemplatesDialog.
 */
public final class ChangeTreeContentProvider implements ITreeContentProvider {
	/**
	 * Keys are the tree input and the three kinds; values are the child arrays.
	 */
	private final Map<Object,Object[]> data;
	/**
	 * When false, kinds without resources are left off the root level but still keep their empty
	 * entry in the map.
	 */
	private final boolean showAll;
	public ChangeTreeContentProvider(boolean showAll, ResourceChangeSet<?> changes) {
		this.showAll = showAll;
		data = new HashMap<Object, Object[]>();
		List<ResourceChangeSet.ChangeKind> rootNodes = new ArrayList<ResourceChangeSet.ChangeKind>();
		// Root order is always changed, added, removed.
		if(showAll || !changes.getChangedResources().isEmpty())
			rootNodes.add(ResourceChangeSet.ChangeKind.CHANGED_RESOURCES);
		if(showAll || !changes.getAddedResources().isEmpty())
			rootNodes.add(ResourceChangeSet.ChangeKind.ADDED_RESOURCES);
		if(showAll || !changes.getRemovedResources().isEmpty())
			rootNodes.add(ResourceChangeSet.ChangeKind.REMOVED_RESOURCES);
		data.put(ReverseFilesDialog.treeInput, rootNodes.toArray());
		data.put(ResourceChangeSet.ChangeKind.CHANGED_RESOURCES, changes.getChangedResources().toArray());
		data.put(ResourceChangeSet.ChangeKind.ADDED_RESOURCES, changes.getAddedResources().toArray());
		data.put(ResourceChangeSet.ChangeKind.REMOVED_RESOURCES, changes.getRemovedResources().toArray());
	}
	@Override
	public Object[] getChildren(Object parentElement) {
		// Unknown parents, including resources, yield an empty array rather than null, which makes
		// hasChildren false for them.
		Object[] result = data.get(parentElement);
		if(result != null)
			return result;
		return new Object[0];
	}
	@Override
	public Object getParent(Object element) {
		if(element == ReverseFilesDialog.treeInput)
			return null;
		// Linear scan with identity comparison, so an element that is equal to a child but not the
		// same object is not found.
		for (Map.Entry<Object, Object[]> entry : data.entrySet()) {
			for (Object childObject : entry.getValue()) {
				if(element == childObject)
					return entry.getKey();
			}
		}
		// Reached only when no array holds the element. With showAll false, a kind left off the
		// root level returns null. Anything else, or any element when showAll is true, throws.
		if(showAll || element instanceof ResourceChangeSet.ChangeKind == false)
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
		// Refresh so the viewer reloads elements from the map for the new input.
		viewer.refresh();
	}
}
