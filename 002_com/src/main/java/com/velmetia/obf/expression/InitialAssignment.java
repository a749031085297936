/*
 * Single variable access tied to a macro invocation, whose target is the invocation's declaration
 * rather than the inherited target field. register builds an unresolved instance without node or
 * resolver, links it to a local variable when the invocation sits inside a loop, and attaches it
 * to the node both as a binding and as its handler.
 */
package com.velmetia.obf.expression;

import com.velmetia.ast.Loop;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.Variable;
import com.velmetia.obf.cfg.Resolver;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.lattice.CallValue;

public class InitialAssignment extends SingleVariableAccess {
    private static final long serialVersionUID = 1L;
    private final MacroInvocation assignment;
    private final Resolver resolver;
    private final TreeNode node;
    private final boolean resolved;

	public InitialAssignment(MacroInvocation assignment, TreeNode node,
        Resolver resolver, boolean resolved) {
        this.node = node;
        this.resolver = resolver;
        this.resolved = resolved;
        this.assignment = assignment;
        CallValue value = new CallValue();
        value.setAttachment(this);
    }

    /**
     * Overrides the base target, so getVariable and getName also report the invocation's
     * declaration.
     */
    @Override
    public Variable getTarget() {
        return assignment.getDeclaration();
    }

    /**
     * Creates an initial assignment for the invocation, binds it to the
     * local variable found in the node and adds it to the node.
     */
    public static void register(TreeNode node, MacroInvocation invocation, WalkContext context) {
        InitialAssignment initial = new InitialAssignment(invocation, null, null, false);
        Loop declaration = invocation.getEnclosingLoop();
        // Without an enclosing loop no local variable access is bound, and getLocalVariable stays
        // null.
        if (declaration != null) {
            initial.setLocalVariable(node.findDeclarationFor(declaration, context));
        }
        node.addBinding((Expression) initial);
        node.setHandler(initial);
    }

    @Override
    protected String getClassName() {
        return "TIA";
    }

    public MacroInvocation getAssignment() {
        return assignment;
    }

    public Resolver getResolver() {
        return resolver;
    }

    public TreeNode getNode() {
        return node;
    }

    public boolean isResolved() {
        return resolved;
    }
}
