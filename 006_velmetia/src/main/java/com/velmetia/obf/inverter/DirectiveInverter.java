package com.velmetia.obf.inverter;

import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ExpressionList;

/**
 * Base class.
 */
public abstract class DirectiveInverter {

    /**
     * The next element in the chain.
     */
    private DirectiveInverter next;

    /**
     * @return true if this inverter can handle the passed match group
     */
    public abstract boolean canInvert(TreeNode chain, ExpressionList matchGroup);

    /**
     * Inverts the directive of the passed match group and returns if successful.
     */
    public abstract boolean invert(TreeNode chain, ExpressionList matchGroup, WalkContext context);

    /**
     * Sets the reference to the next element.
     *
     * @return true if the reference was changed, false otherwise.
     */
    public boolean setNext(DirectiveInverter inverter) {
        boolean result = false;
        // Compared by identity, so setting the same inverter again reports no change. removeYou
        // passes null.
        if (this.next != inverter) {
            this.next = inverter;
            result = true;
        }
        return result;
    }

    /**
     * @return <code>DirectiveInverter</code>the next element in the list.
     */
    public DirectiveInverter getNext() {
        return next;
    }

    /**
     * Processes the statement, passing it on to the next element if this one can't.
     *
     * @return true if the statement was processed.
     */
    public final boolean process(TreeNode chain, ExpressionList matchGroup, WalkContext context) {
        boolean result = false;
        // Only a failed canInvert passes the group on. If invert runs and returns false, later
        // inverters are not tried.
        if (canInvert(chain, matchGroup)) {
            result = invert(chain, matchGroup, context);
        } else {
            // A next that is this inverter would recurse without end, so the chain stops there.
            // The result is false when no inverter accepts.
            boolean isNext = true;
            DirectiveInverter adapter = getNext();
            if (adapter == null) {
                isNext = false;
            } else if (this.equals(adapter)) {
                isNext = false;
            }
            if (isNext) {
                result = adapter.process(chain, matchGroup, context);
            }
        }
        return result;
    }

    /**
     * Removes the reference to the next element.
     */
    public void removeYou() {
        setNext(null);
    }
}
