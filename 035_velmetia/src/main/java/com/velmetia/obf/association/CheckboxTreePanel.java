/*
 * Shows a filtered tree with tri-state checkboxes. A leaf's state comes from a CheckedSource, and
 * a parent's state is derived from its children: all checked gives checked, some gives grayed,
 * none gives unchecked. A user click is handled by CheckListener, which pushes the new state down
 * through expanded descendants and then recomputes each ancestor up to the root. CheckProvider
 * answers the viewer's own queries with the same rule, and getElements(node) serves as the child
 * lookup, with null marking a leaf.
 */
package com.velmetia.obf.association;

import com.velmetia.obf.ui.DisplayUtil;
import com.velmetia.obf.matching.PatternFilter;
import com.velmetia.diagrams.filter.FilteredTree;

import java.util.List;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Composite;

/** Tree Checkbox control */
public class CheckboxTreePanel<T> extends FilteredTree<T> {


	/**
	 * Provides the checked state of elements without children.
	 */
	public interface CheckedSource {
		/**
		 * Asked only for leaves, because a parent's state is always computed from its children.
		 */
		public boolean isChecked2(Object object);
	}

	private final CheckedSource stateProvider;

	private final class CheckListener implements ICheckStateListener {
		@Override
		public void checkStateChanged(final CheckStateChangedEvent event) {
			// Runs synchronously under a busy cursor, since the downward and upward recursion can
			// touch many nodes.
			BusyIndicator.showWhile(
					DisplayUtil.getStandardDisplay(), new Runnable() {
						@Override
						public void run() {
							Object element = event.getElement();
							boolean checked = event.getChecked();
							// The clicked node's gray flag is cleared first, so updateParentState
							// reads it as plainly checked (1) or unchecked (-1) when it becomes
							// testChild.
							getViewer().setGrayed(element, false);
							setSubtreeChecked2((T)element, checked);
							updateParentState(element);
						}});
		}
	}

	private class CheckProvider implements ICheckStateProvider {

		@Override
		public boolean isChecked(Object node) {
			if (contentProvider.getElements(node) == null) {
				return stateProvider.isChecked2(node);
			}

			int cs = computeCheckState(node,null);
			// Grayed (0) also counts as checked, so a partly checked parent shows a check mark
			// that isGrayed then draws gray.
			if (cs > -1) return true;
			return false;
		}

		@Override
		public boolean isGrayed(Object node) {
			Object[] elements = contentProvider.getElements(node);
			// Leaves, and nodes with an empty child array, are never gray.
			if (elements == null || elements.length == 0) return false;

			int cs = computeCheckState(node, null);

			//selected==1,unselected==-1,grayed=0
			if (cs == 0) return true;
			else return false;
		}
	}

	/** constructor */
	public CheckboxTreePanel(
			Composite parent,
			String title,
			ItemProvider<T> input,
			List<PatternFilter.Accessor<?>> columns,
			ILabelProvider labelProvider,
			CheckedSource stateProvider,
			ICheckStateListener listener) {
		super(parent,title,columns,labelProvider,input,new ViewerFilter[0]);

		// The input must implement ITreeContentProvider because updateParentState needs getParent;
		// a null stateProvider is rejected as well.
		if (!(input instanceof ITreeContentProvider)) {
			throw new IllegalArgumentException("ITreeContentProvider required.");
		}

		if (stateProvider == null) {
			throw new IllegalArgumentException("CheckStateProvider required.");
		}
		this.stateProvider = stateProvider;

		// The optional caller listener is added alongside the internal CheckListener registered in
		// createViewer.
		if (listener != null) getViewer().addCheckStateListener(listener);

		getViewer().setCheckStateProvider(new CheckProvider());
	}

	@Override
	protected StructuredViewer createViewer(Composite parent) {
		CheckboxTreeViewer treeViewer = new CheckboxTreeViewer(parent);
		treeViewer.addCheckStateListener(new CheckListener());
		return treeViewer;
	}


	/** check all roots */
	public void checkAllRoots() {
		Object[] elements = contentProvider.getElements(
				ItemProvider.ROOT_MARKER);
		if (elements == null) return;

		for (Object element : elements) {
			getViewer().setSubtreeChecked(element, true);
		}
	}

	/**
	 * Unchecks an element and updates the state of its parents.
	 * @param element the element to uncheck
	 */
	public void uncheck(T element) {
		getViewer().setChecked(element, false);
		updateParentState(element);
	}

	/** Checks or unchecks the expanded subtree of a node */
	private void setSubtreeChecked2(T node, boolean checked) {
		CheckboxTreeViewer tv = getViewer();

		// only expanded nodes are updated
		if (!tv.getExpandedState(node)) return;

		Object[] children = contentProvider.getElements(node);
		if (children == null) return;

		for (Object child : children) {
			if (checked) {
				tv.setChecked(child, true);
				tv.setGrayed(child, false);
			} else {
				// setGrayChecked(false) clears both the check and the gray flag in one call.
				tv.setGrayChecked(child, false);
			}

			setSubtreeChecked2((T)child, checked);
		}
	}

	/** Updates the check state of the parents of an element */
	private void updateParentState(Object child) {
		if (child == null) return;

		Object parent = ((ITreeContentProvider)contentProvider).getParent(child);
		if (parent == null) return;

		// The node just updated is passed as testChild, so its state is read from the viewer
		// instead of being recomputed from the CheckedSource.
		switch (computeCheckState(parent,child)) {
		case -1: //unchecked
			getViewer().setGrayChecked(parent, false);
			break;
		case 0: //grayed
			getViewer().setGrayChecked(parent,true);
			break;
		case 1: //checked
			getViewer().setChecked(parent, true);
			getViewer().setGrayed(parent, false);
			break;
		}
		updateParentState(parent);
	}

	/** compute check state
	 *  Check states
	 *  Checked==1,  unselected==-1,  grayed=0
	 */
	private int computeCheckState(Object node, Object testChild) {
		Object[] children = contentProvider.getElements(node);
		if (children == null) {
			return stateProvider.isChecked2(node)? 1 : -1;
		}

		// An empty child array skips the loop and leaves allChecked true, so such a node counts as
		// checked (1).
		boolean allChecked = true;
		boolean anyChecked = false;
		for (Object child: children) {
			int state;
			if (child == testChild) {
				// state shown in the viewer
				boolean dc = getViewer().getChecked(testChild);
				boolean dg = getViewer().getGrayed(testChild);
				// Checked plus grayed in the viewer means only part of that child's subtree is
				// checked.
				if (dc && dg) state = 0; // a descendant is grayed
				else if (dc) state = 1; // fully checked
				else state = -1; // not checked

			} else {
				// recurse
				state = computeCheckState(child, null);
			}
			// Example: children in states 1 and -1 leave allChecked false and anyChecked true, so
			// the node is grayed (0); children 1 and 1 give 1.
			if (state == 0) {
				allChecked = false;
				anyChecked = true;
			} else if (state == 1){
				anyChecked = true;
			} else {
				allChecked = false;
			}
		}

		//After passing through all the children...
		if (allChecked)       return 1; 		//checked
		else if (anyChecked)  return 0; 		//grayed
		else                  return -1;        //unchecked
	}

	@Override
	public CheckboxTreeViewer getViewer() {
		// The cast holds because createViewer builds a CheckboxTreeViewer.
		return (CheckboxTreeViewer)super.getViewer();
	}
}
