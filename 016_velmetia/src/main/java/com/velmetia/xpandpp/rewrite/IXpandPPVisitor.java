package com.velmetia.xpandpp.rewrite;

import com.velmetia.xpandpp.ast.ForRegion;
import com.velmetia.xpandpp.ast.FragmentDefinition;
import com.velmetia.xpandpp.ast.GroupStatement;
import com.velmetia.xpandpp.ast.IndentRegion;
import com.velmetia.xpandpp.ast.OptionalStatement;

/**
 * Visit methods of the Xpand++ nodes, named "visit" plus the node's simple class name so the
 * reflective dispatch finds them.
 */
public interface IXpandPPVisitor<T> {
	public Object visitOptionalStatement(OptionalStatement optionalStatement, T context);
	public Object visitGroupStatement(GroupStatement groupStatement, T context);
	public Object visitIndentRegion(IndentRegion indentRegion, T context);
	public Object visitFragmentDefinition(FragmentDefinition fragment, T context);
	public Object visitForRegion(ForRegion forRegion, T context);
}
