/*
 * Holds an integer range as two plain int bounds, printed by toText in the form "[lower..upper]".
 * cloneNode, duplicateAsExpressible and copy each return a fresh copy built the same way, and
 * getValue always throws.
 */
package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class IntRange
    extends AbstractNode
{
    private static final long serialVersionUID = 1L;

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T argument)
    {
        visitor.visit(this, argument);
    }

    public IntRange copyIntRange()
    {
        IntRange result = new IntRange();

        result.lowerBound = lowerBound;
        result.upperBound = upperBound;
        // literal is an inherited field, copied here by direct assignment along with both bounds.
        result.literal = literal;
        return result;
    }

    private int lowerBound;

    public void setLowerBound(int lowerBound)
    {
        this.lowerBound = lowerBound;
    }

    public int getLowerBound()
    {
        return lowerBound;
    }

    @Override
    public String toText()
    {
        // With bounds 2 and 9 this yields "[2..9]". The setters do not check the bounds against
        // each other, so bounds 9 and 2 yield "[9..2]".
        StringBuilder result = new StringBuilder();

        result.append("[");
        result.append(getLowerBound());
        result.append("..");
        result.append(getUpperBound());
        result.append("]");
        return result.toString();
    }

    private int upperBound;

    public void setUpperBound(int upperBound)
    {
        this.upperBound = upperBound;
    }

    public int getUpperBound()
    {
        return upperBound;
    }

    @Override
    public Object getValue()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispose()
    {
        super.dispose();
    }

    @Override
    public AbstractNode cloneNode()
    {
        return copyIntRange();
    }

    @Override
    public Expressible duplicateAsExpressible()
    {
        return copyIntRange();
    }

    @Override
    public TreeNode copy()
    {
        return copyIntRange();
    }

}
