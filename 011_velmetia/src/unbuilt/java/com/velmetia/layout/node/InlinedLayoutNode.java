package com.velmetia.layout.node;

import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

/**
 * Layout node for a definition element, which can be marked as inlined.
 *
 */
public class InlinedLayoutNode extends LayoutNode
{

	/**
	 * False until setInlined is called.
	 */
	private boolean inlined;
	
	public InlinedLayoutNode(ISyntaxElement t, com.velmetia.layout.LayoutNode<ISyntaxElement> parent)
	{
		super(t, parent);
	}

	public void setInlined( boolean inlined)
	{
		this.inlined = inlined;
	}

	public boolean isInlined()
	{
		return inlined;
	}

	
}
