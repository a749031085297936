/*
 * Resolves names and expressions for a tree node by asking PathFinder for a linked result node and
 * delegating to that result's processor, passing the state held by the result's mapping as the
 * context for the next step. resolveExpression tries the predecessor first and then the parent, so
 * a lookup moves outward through the linked nodes until one of them answers or the chain ends. A
 * map of bindings from literal to local variable accesses is kept alongside and emptied by reset.
 */
package com.velmetia.obf.cfg;

import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.ast.Loop;
import com.velmetia.obf.constraints.PathFinder;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.tree.Element2;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Tree node that resolves expressions by delegating to the
 * nodes linked to it, walking up to the parent node if the
 * predecessor yields no result.
 */
public class Resolver extends TreeNode {
    private static final long serialVersionUID = 1L;

    /**
     * Returns null when PathFinder finds no linked segment; otherwise it relies on the found
     * result having a processor and a mapping, and hands the lookup to that processor's
     * findBinding with the mapping's state.
     */
    Expression resolveValue(
        Literal name, LocalVariableAccess localvariable, 
        WalkContext context) {
        ResultNode result = PathFinder.getInstance().findLinkedSegment(this, context);
        if (result == null) return null;
        return result.getProcessor().findBinding(name, localvariable, result.getMapping().getState());
    }
    
    /**
     * Resolves the expression through the predecessor node (unless
     * noAliased is set) and then through the parent node, refusing
     * to walk into this node again.
     */
    public Element2 resolveExpression(
        boolean countReferences, boolean isRootGuess, boolean noAliased, 
        WalkContext context, Stack<ResultNode> limit) {
    	
        ResultNode parentResult = null;
        ResultNode predecessorResult = null;
        TreeNode predecessor = null;
        WalkContext predecessorContext = null;
        TreeNode parent = null;
        WalkContext parentContext = null;

        // With noAliased set the node is looked up directly; otherwise the lookup is bounded by
        // the limit stack of result nodes. A null mapping ends the resolution with null.
        ParseNode mapping0;
        if (noAliased) {
            mapping0 = PathFinder.getInstance().findNode(this, context);
        } else {
            mapping0 = PathFinder.getInstance().findNodeOnStack(this, context, limit);
        }
        if (mapping0 == null) {
            return null;
        }
        parentResult = mapping0.getParentNode();
        predecessorResult = mapping0.getPredecessorNode();

        // Every link (result, processor, mapping, state) must be non-null before the predecessor
        // is asked; a null at any step just skips to the parent. A null answer from the
        // predecessor also falls through to the parent.
        if (!noAliased) {
            boolean linked = true;
            if (predecessorResult == null) {
                linked = false;
            } else {
                predecessor = predecessorResult.getProcessor();
                if (predecessor == null) {
                    linked = false;
                } else {
                    ParseNode predecessorMapping = predecessorResult.getMapping();
                    if (predecessorMapping == null) {
                        linked = false;
                    } else {
                        predecessorContext = predecessorMapping.getState();
                        if (predecessorContext == null) {
                            linked = false;
                        }
                    }
                }
            }
            if (linked) {
                Element2 result = predecessor.resolveElement(countReferences, isRootGuess, noAliased, predecessorContext, limit);
                if (result != null) {
                    return result;
                }
            }
        }

        boolean linked = true;
        if (parentResult == null) {
            linked = false;
        } else {
            parent = parentResult.getProcessor();
            if (parent == null) {
                linked = false;
            } else {
                ParseNode parentMapping = parentResult.getMapping();
                if (parentMapping == null) {
                    linked = false;
                } else {
                    parentContext = parentMapping.getState();
                    if (parentContext == null) {
                        linked = false;
                    }
                }
            }
        }
        // When the parent sits at the same depth as this node, its ancestor chain is walked; if
        // this node appears in it, delegating would lead back here, so the recursion is reported
        // and null returned before any call is made.
        if (parent != null && parent.getDepth() == getDepth()) {
            for (TreeNode node = parent; node != null; node = node.getParent()) {
                if (node == this) {
                    context.getReporter().report(LogMessage.PREVENTED_SELF_RECURSION);
                    return null;
                }
            }
        }
        // The parent's answer is returned as is, including null; there is no further fallback.
        if (linked) {
            return parent.resolveElement(countReferences, isRootGuess, noAliased, parentContext, limit);
        }
        return null;
    }

    public LocalVariableAccess resolveDeclaration(
		Literal name, Loop parent_graph, WalkContext context) {
        ResultNode result = PathFinder.getInstance().findLinkedSegment(this, context);
        if (result == null) return null;
        return result.getProcessor().findDeclaration(name, parent_graph, result.getMapping().getState());
    }
    
    /**
     * Nothing in this class adds to it; getBindings returns the map itself, so changes made by
     * callers act on this node's state until reset empties it.
     */
    private Map<Literal,Set<LocalVariableAccess>> bindings2 = new HashMap<Literal,Set<LocalVariableAccess>>();
    
    public Map<Literal,Set<LocalVariableAccess>> getBindings() {
        return bindings2;
    }
    
    @Override
    public void reset() {
        if (bindings2!=null) {
            bindings2.clear();
        }
        super.reset();
    }
}
