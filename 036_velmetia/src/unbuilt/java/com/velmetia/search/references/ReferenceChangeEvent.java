/*
 * Event that a ReferenceSearchResult sends to its listeners; it carries whether a reference tree
 * was added or deleted, plus that tree's root node, which is null when nothing was set.
 */
package com.velmetia.search.references;

import com.velmetia.obf.tree.LinkTreeNode;

import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.SearchResultEvent;

public class ReferenceChangeEvent extends SearchResultEvent
{
	private static final long serialVersionUID = 524105809373770448L;

	public enum ChangeKind
	{
		ADD, DELETE
	}

	private final ChangeKind kind;
	private final LinkTreeNode element;

	public ReferenceChangeEvent( ISearchResult result, ChangeKind kind, LinkTreeNode element )
	{
		super( result );
		this.kind = kind;
		this.element = element;
	}

	public ChangeKind getKind()
	{
		return kind;
	}

	public LinkTreeNode getElement()
	{
		return element;
	}
}
