/*
 * Links one ParseResultView target with a primary and a secondary tree node. Each setter returns
 * true only when the stored reference actually changes, compared by identity, and release clears
 * all three through those setters.
 */
package com.velmetia.obf.convention;

import com.velmetia.ast.TreeNode;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.cfg.ParseResultView;

public class ConventionBinding implements Binding
{
    private ParseResultView parent;
    private TreeNode firstRange;
    private TreeNode secondRange;

    @Override
    public boolean setTarget(ParseResultView newParent)
    {
        boolean result = false;

        // Setting the same target again does nothing and returns false. Otherwise the field is
        // cleared before the old target is notified, and then the new target is told about this
        // binding.
        if (this.parent != newParent)
        {
            result = true;
            ParseResultView oldParent = this.parent;

            if (this.parent != null)
            {
                this.parent = null;
                oldParent.containsBinding(null);
            }

            this.parent = newParent;

            if (newParent != null)
            {
                newParent.containsRule(this);
            }

        }

        return result;
    }

    @Override
    public ParseResultView getTarget()
    {
        return this.parent;
    }

    @Override
    public boolean setPrimary(TreeNode primary)
    {
        boolean result = false;

        if (this.firstRange != primary)
        {
            this.firstRange = primary;
            result = true;
        }

        return result;
    }

    @Override
    public TreeNode getPrimary()
    {
        return this.firstRange;
    }

    @Override
    public boolean setSecondary(TreeNode secondary)
    {
        boolean result = false;

        if (this.secondRange != secondary)
        {
            this.secondRange = secondary;
            result = true;
        }

        return result;
    }

    @Override
    public TreeNode getSecondary()
    {
        return this.secondRange;
    }

    @Override
    public void release()
    {
        // Going through setTarget rather than nulling the field lets the previous target be
        // notified as well.
        this.setTarget(null);
        this.setPrimary(null);
        this.setSecondary(null);
    }

}
