/*
 * Attaches conventions to variables and set directives while the tree of each connection group is
 * walked. assignTo makes the group current in the ApplyContext for the length of the inherited
 * traversal and puts the previous one back afterwards, so the visit methods read the group being
 * walked. When the constraints setting is on, resolution goes to the resolver, which setResolver
 * links back to this visitor. When it is off, variables take the convention the current group
 * finds for their literal text, and set directives are left alone.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.codegen.reverse.frontend.parser.conventions.ContentConvention2;
import com.velmetia.obf.ast.ExtensionVariable;
import com.velmetia.obf.ast.LiteralNode;
import com.velmetia.obf.ast.Lookup;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.SetDirective;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.context.ApplyContext;
import com.velmetia.obf.context.VisitContext;
import com.velmetia.conventions.parsing.ConventionLoader;
import com.velmetia.obf.report.MessageLog;
import com.velmetia.obf.visitor.AbstractVisitor;

public class ConventionApplier extends AbstractVisitor<ApplyContext> {
    private ConventionAssigner resolver;

    @Override
    public VisitContext createConvention(MessageLog log) {
        return new ApplyContext(log);
    }

    @Override
    public void assignTo(ConnectionGroup connectionGroup, ApplyContext visitContext) {
        // Saved so that a nested call leaves the outer group in place when it returns.
        ConnectionGroup ocg = visitContext.getConnectionGroup();

        visitContext.setConnectionGroup(connectionGroup);
        super.assignTo(connectionGroup, visitContext);

        visitContext.setConnectionGroup(ocg);
    }

    /**
     * Sets the <i>resolver</i> property.
     *
     * @param resolver
     *            the resolver to set
     */
    public boolean setResolver(ConventionAssigner resolver) {
        boolean changed = false;
        // Passing the resolver already held changes nothing and returns false.
        if (this.resolver != resolver) {
            ConventionAssigner cur = this.resolver;
            if (this.resolver != null) {
                // The field is cleared before the old resolver is told, so during that call this
                // visitor no longer refers to it.
                this.resolver = null;

                cur.setContext(null);
            }

            this.resolver = resolver;
            if (resolver != null) {
                resolver.setContext(this);
            }

            changed = true;
        }

        return changed;
    }

    /**
     * Returns the <i>resolver</i> property.
     *
     * @return the resolver
     */
    public ConventionAssigner getResolver() {
        return this.resolver;
    }

    @Override
    public void visit(SetDirective directive, ApplyContext visitContext) {
        // Directives are only resolved when constraints are enabled.
        if (!settings.getBoolean(ConventionLoader.USE_CONSTRAINTS_KEY, false)) {
            return;
        }

        // Needs a resolver to have been set; with none, this line throws NullPointerException.
        resolver.resolveConvention(directive, visitContext.getConnectionGroup(), visitContext.getLog());
    }

    /**
     * The empty body keeps the inherited handling from running for extension variables, so they
     * get no convention here.
     */
    @Override
    public void visit(ExtensionVariable extensionVariable, ApplyContext visitContext) {
    }

    @Override
    public void visit(Variable variable, ApplyContext visitContext) {
        Node parent = variable.getParent();
        // Only variables whose direct parent is a Lookup or a LiteralNode are handled; any other
        // variable keeps its convention.
        if (!(parent instanceof Lookup) && !(parent instanceof LiteralNode)) {
            return;
        }

        if (settings.getBoolean(ConventionLoader.USE_CONSTRAINTS_KEY, false)) {
            resolver.resolveConvention(variable, visitContext.getConnectionGroup(), visitContext.getLog());
        }
        else {
            ConnectionGroup connectionGroup = visitContext.getConnectionGroup();
            ContentConvention2 shc = connectionGroup.findConvention(variable.getLiteral3().getLiteral());

            // With no match, the variable's existing convention is kept rather than cleared.
            if (shc != null) {
                variable.setConvention(shc);
            }
        }
    }

    @Override
    public void removeYou() {
        // The resolver is unlinked first, so it no longer points at this visitor during the
        // inherited clean-up.
        setResolver(null);
        super.removeYou();
    }
}
