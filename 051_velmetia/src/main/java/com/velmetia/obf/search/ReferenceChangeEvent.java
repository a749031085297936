/*
 * Tells search-result listeners that a link tree was added or deleted, and carries the tree node
 * involved alongside the source result kept by SearchResultEvent.
 */
package com.velmetia.obf.search;

import com.velmetia.obf.tree.LinkTreeNode;

import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.SearchResultEvent;

public class ReferenceChangeEvent extends SearchResultEvent {
	public static enum ChangeKind {
		ADD, DELETE
	}
	
	private static final long serialVersionUID = 524105809373770448L;
	private final ChangeKind kind;
	private final LinkTreeNode element;
	
	public ReferenceChangeEvent(ISearchResult result, ChangeKind kind,
			LinkTreeNode el) {
		super(result);
		this.kind = kind;
		this.element = el;
	}

	public ChangeKind getKind() {
		return kind;
	}
	
	public LinkTreeNode getElement() {
		return element;
	}

}
