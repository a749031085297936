/*
 * Holds the latest reference tree for one query and notifies registered listeners each time that
 * tree is set or cleared. Listeners are copied under a lock and then called outside it, so a query
 * running in the background can publish while the UI adds or removes listeners.
 */
package com.velmetia.obf.search;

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
	private LinkTreeNode tree;
	/**
	 * Every access is synchronized on this set, because the query may publish from a background
	 * thread.
	 */
	private Set<ISearchResultListener> listeners = new LinkedHashSet<ISearchResultListener>();

	public ReferenceSearchResult(ISearchQuery query) {
		this.query = query;
	}

	public String getLabel() {
		int totalReferenceCount = 0;
		// A tree without categories counts itself as its one leaf, so it is read as none.
		if (tree!=null && !tree.getChildren().isEmpty()) {  
			// Example: a tree with three file nodes gives a label ending in " - 3 references".
			totalReferenceCount= tree.getLeafCount();
		}
		// String.valueOf turns a null query label into the text "null" instead of throwing.
		return new StringBuilder(String.valueOf(query.getLabel())).append(" - ").append(
				totalReferenceCount).append(" references").toString();
	}

	public String getTooltip() {
		return null;
	}

	private void fireEvent(SearchResultEvent event) {
		ISearchResultListener[] snapshot;
		synchronized (listeners) {
			// Listeners are notified from a copy, so a listener that adds or removes listeners
			// during the call does not disturb the loop, and no lock is held while listeners run.
			snapshot = listeners.toArray(new ISearchResultListener[listeners.size()]);
		}
		for (ISearchResultListener listener : snapshot) {
			listener.searchResultChanged(event);
		}
	}

	public void clear() {
		// The event carries the tree being dropped, which is null if no tree was set yet.
		fireEvent(new ReferenceChangeEvent(this, ReferenceChangeEvent.ChangeKind.DELETE, tree));
		tree = null;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public ISearchQuery getQuery() {
		return query;
	}

	public void addListener(ISearchResultListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(ISearchResultListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void setTree(LinkTreeNode tree) {
		this.tree = tree;
		// Setting null reports DELETE, and any other tree reports ADD.
		fireEvent(new ReferenceChangeEvent(this, this.tree!=null?ReferenceChangeEvent.ChangeKind.ADD:ReferenceChangeEvent.ChangeKind.DELETE, this.tree));
	}

	public LinkTreeNode getTree() {
		return tree;
	}
}
