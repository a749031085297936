package com.velmetia.layouttree;

import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

/**
 * Layout node for an AbstractDefinition
 *
 */
public class DefinitionNode extends LayoutNode
{
    /**
     * Whether the definition is inlined
     */
    private boolean inlined;

    /**
     * @see LayoutNode#LayoutNode(ISyntaxElement, com.velmetia.layout.LayoutNode)
     */
    public DefinitionNode(ISyntaxElement t, com.velmetia.layout.LayoutNode<ISyntaxElement> key)
    {
        // LayoutNode.createLayoutNode builds this type for every AbstractDefinition element. The
        // inlined flag starts false until setInlined is called.
        super(t, key);
    }

    /**
     * Sets whether the definition is inlined
     */
    public void setInlined(boolean inlined)
    {
        this.inlined = inlined;
    }

    /**
     * @see #setInlined(boolean)
     */
    public boolean isInlined()
    {
        return this.inlined;
    }
}
