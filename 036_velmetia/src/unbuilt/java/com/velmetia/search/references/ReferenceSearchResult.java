/*
 * Holds the reference tree of a single query and tells registered listeners when it changes.
 * setReferences stores a new tree and fires ADD, or DELETE when given null; clear fires DELETE for
 * the current tree and then drops it. The listener set is guarded by its own lock because the
 * query may run in the background.
 */
package com.velmetia.search.references;

import com.velmetia.obf.tree.LinkTreeNode;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.SearchResultEvent;

public class ReferenceSearchResult implements ISearchResult {

	private final ISearchQuery query;

	private LinkTreeNode references;

	/**
	 * A linked set, so each listener is registered once and notified in registration order.
	 */
	private Set<ISearchResultListener> listeners = new LinkedHashSet<ISearchResultListener>();

	public ReferenceSearchResult(ISearchQuery query) {
		this.query = query;
	}

	@Override
	public String getLabel() {
		int referenceCount = 0;
		// The count is 0 before the first search and after clear(). A tree without categories
		// counts itself as its one leaf, so it is read as none.
		if (references != null && !references.getChildren().isEmpty())
			referenceCount = references.getLeafCount();

		return query.getLabel() + " - " + referenceCount + " references";
	}

	@Override
	public String getTooltip() {
		return null;
	}

	private void fireEvent(SearchResultEvent e) {
		// Listeners are copied under the lock and called outside it, so a listener can add or
		// remove listeners during its callback without disturbing the loop, and no lock is held
		// while listener code runs.
		ISearchResultListener[] snapshot;
		synchronized (listeners) {
			snapshot = listeners.toArray(new ISearchResultListener[listeners.size()]);
		}
		for (ISearchResultListener l : snapshot)
			l.searchResultChanged(e);
	}

	// to be called in case of a new search
	public void clear() {
		fireEvent(new ReferenceChangeEvent(this, ReferenceChangeEvent.ChangeKind.DELETE, references));
		references = null;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public ISearchQuery getQuery() {
		return query;
	}

	@Override
	public void addListener(ISearchResultListener l) {
		synchronized (listeners) {
			this.listeners.add(l);
		}
	}

	@Override
	public void removeListener(ISearchResultListener l) {
		synchronized (listeners) {
			this.listeners.remove(l);
		}
	}

	public void setReferences(LinkTreeNode references) {
		this.references = references;
		// The event kind follows the argument: null gives DELETE, and any tree gives ADD.
		fireEvent(new ReferenceChangeEvent(this, this.references != null ? ReferenceChangeEvent.ChangeKind.ADD : ReferenceChangeEvent.ChangeKind.DELETE, this.references));
	}

	public LinkTreeNode getReferences() {
		return references;
	}
}
