/*
 * Gives each Body a prefix chosen from its items' prefixes, checked in item order; items without a
 * prefix are skipped.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.obf.ast.Body;
import com.velmetia.obf.ast.ExpressionWrapper;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.Scope;
import com.velmetia.obf.context.VisitContext;
import com.velmetia.obf.reference.ReferenceUtils;
import com.velmetia.obf.visitor.AbstractVisitor;

import java.util.Iterator;

/**
 * This visitor sets the prefix of a body from the prefixes of its items.
 */
public class DuplicateBindingRemover extends AbstractVisitor<VisitContext> {
    @Override
    public void visit(Body body, VisitContext context) {
        Iterator<Expressible> wi = body.getItems();
        while (wi.hasNext()) {
            Scope prefix = wi.next().getPrefix();
            if (prefix == null) {
                continue;
            }

            Scope scope = body.getPrefix();
            // A prefix is taken when the body has none yet or is related to the current one, so a
            // later related item replaces an earlier one. For example, items with prefixes A then
            // B, with B related to A, leave B.
            if (scope == null || ReferenceUtils.isRelated(prefix, scope)) {
                body.setPrefix(prefix);
            }
        }
    }

    /**
     * The empty body keeps the inherited handling from running for expression wrappers.
     */
    @Override
    public void visit(ExpressionWrapper wrapper, VisitContext context) {
    }
}
