/*
 * Combines several VetoableCallbacks into one callback. The given callbacks run in the order they
 * were supplied. pre stops at the first veto, while post always reaches every callback.
 */
package com.velmetia.obf.xpand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.internal.xtend.expression.ast.SyntaxElement;
import org.eclipse.xtend.expression.ExecutionContext;
import org.eclipse.xtend.expression.VetoableCallback;

public class VetoableCallbackChain implements VetoableCallback {

    private final List<VetoableCallback> callbacks = new ArrayList<VetoableCallback>();

    public VetoableCallbackChain(Collection<VetoableCallback> callbacks) {
        // The elements are added to a list owned by this chain, so adding to or removing from the
        // passed collection later does not change the chain.
        this.callbacks.addAll(callbacks);
    }

    public boolean pre(SyntaxElement element, ExecutionContext executionContext) {
        for (VetoableCallback cb : callbacks) {
            // This short-circuits: once one callback returns false, the callbacks after it never
            // see pre for this element, and the chain reports the veto.
            if (!cb.pre(element, executionContext))
                return false;
        }
        return true;
    }

    public void post(SyntaxElement element, ExecutionContext executionContext, Object result) {
        // post has no veto check, so every callback gets post, even one whose pre was never called
        // after an earlier veto.
        for (VetoableCallback cb : callbacks) {
            cb.post(element, executionContext, result);
        }
    }
}
