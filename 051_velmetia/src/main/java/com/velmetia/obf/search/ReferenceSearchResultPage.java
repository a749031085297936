package com.velmetia.obf.search;

import com.velmetia.linking.LinkingPlugin;
import com.velmetia.obf.tree.FileNode;
import com.velmetia.obf.tree.LinkTreeNode;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.ISearchResultPage;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.SearchResultEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.part.Page;

/**
 * The Search view's page for a {@link ReferenceSearchResult}: the found link ends by type, then by
 * path. Opening a found end navigates to it.
 */
public class ReferenceSearchResultPage extends Page implements ISearchResultPage, ISearchResultListener {

	private String id;
	private ISearchResultViewPart viewPart;
	private ReferenceSearchResult result;
	private TreeViewer viewer;

	@Override
	public void createControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ReferenceContentProvider());
		viewer.setLabelProvider(new LabelProvider());
		viewer.addOpenListener(event -> {
			Object selected = ((IStructuredSelection) event.getSelection()).getFirstElement();
			if (selected instanceof FileNode) {
				// the facade hands the end to the navigation provider of its category
				LinkingPlugin.getInstance().getFacade().removeEnd(((FileNode) selected).getValue());
			}
		});
		showTree();
	}

	@Override
	public Control getControl() {
		return viewer == null ? null : viewer.getControl();
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void setInput(ISearchResult search, Object uiState) {
		if (result != null) {
			result.removeListener(this);
		}
		result = (ReferenceSearchResult) search;
		if (result != null) {
			result.addListener(this);
		}
		showTree();
	}

	@Override
	public void searchResultChanged(SearchResultEvent event) {
		Control control = getControl();
		if (control != null && !control.isDisposed()) {
			control.getDisplay().asyncExec(this::showTree);
		}
	}

	private void showTree() {
		if (viewer == null || viewer.getControl().isDisposed()) {
			return;
		}
		viewer.setInput(result == null ? null : result.getTree());
		viewer.expandAll();
		if (viewPart != null) {
			viewPart.updateLabel();
		}
	}

	@Override
	public void dispose() {
		if (result != null) {
			result.removeListener(this);
		}
		super.dispose();
	}

	@Override
	public Object getUIState() {
		return null;
	}

	@Override
	public void setViewPart(ISearchResultViewPart part) {
		this.viewPart = part;
	}

	@Override
	public void restoreState(IMemento memento) {
	}

	@Override
	public void saveState(IMemento memento) {
	}

	@Override
	public void setID(String id) {
		this.id = id;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getLabel() {
		return result == null ? "" : result.getLabel();
	}

	/**
	 * The reference tree's category nodes, their path nodes and the found ends as leaves.
	 */
	static class ReferenceContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getElements(Object input) {
			return getChildren(input);
		}

		@Override
		public Object[] getChildren(Object parent) {
			return parent instanceof LinkTreeNode ? ((LinkTreeNode) parent).getChildren().toArray() : new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			return getChildren(element).length > 0;
		}
	}
}
