/*
 * Wraps one Supplement as a statement node of the tree. Every instance reports the same rule, held
 * in a static field that setStatementDescriptor fills and getFactory returns. The expression is a
 * plain reference, and dispose clears it before the inherited cleanup runs.
 */
package com.velmetia.ast;

import com.velmetia.obf.config.Supplement;
import com.velmetia.obf.match.ArrayHandler2;
import com.velmetia.obf.match.AbstractRule;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * Statement holding a single Supplement. No back-link from the Supplement to this node is kept.
 */
public class ExpressionStatement
    extends TreeNode
{
    private static final long serialVersionUID = 1L;

    /**
     * Static, so one descriptor serves all instances; getFactory returns null until
     * setStatementDescriptor is called.
     */
    private static ArrayHandler2 statementDescriptor;

    public static void setStatementDescriptor(ArrayHandler2 factory)
    {
        statementDescriptor = factory;
    }

    @Override
    public AbstractRule<? extends TreeNode> getFactory()
    {
        return statementDescriptor;
    }

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T argument)
    {
        visitor.visit(this, argument);
    }

    /**
     * Shallow copy: original and copy share the same Supplement instance, so changes to it show in
     * both.
     */
    public ExpressionStatement copyExpressionStatement()
    {
        ExpressionStatement result = new ExpressionStatement();

        result.setExpression(expression);
        return result;
    }

    private Supplement expression;

    /**
     * Compares by reference, so it returns true only when a different object or null replaces the
     * current one; passing the same instance again returns false.
     */
    public boolean setExpression(Supplement newExpression)
    {
        boolean result = false;

        if (expression != newExpression)
        {
            expression = newExpression;
            result = true;
        }
        return result;
    }

    public Supplement getExpression()
    {
        return expression;
    }

    @Override
    public void dispose()
    {
        setExpression(null);
        super.dispose();
    }

    @Override
    public TreeNode copy()
    {
        return copyExpressionStatement();
    }

}
