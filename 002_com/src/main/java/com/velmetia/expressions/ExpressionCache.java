/*
 * Keeps one shared map from expression text to Literal, so every request for the same text returns
 * the same Literal object until clear is called, and rewrites syntax trees by substituting one
 * expression for another. getExpression and clear are synchronized on the single instance, while
 * invalidateTree and substitute are not and touch only the nodes passed to them. substitute copies
 * the tree and recurses by node kind into children, owners, operands, parameters and receivers. It
 * then links each returned copy into the copied parent, disposes the replaced nodes and calls
 * invalidateTree or invalidateAll on the parents it changed.
 */
package com.velmetia.expressions;

import com.velmetia.ast.Method;
import com.velmetia.ast.LeafNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.CallNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.BinaryExpression;
import com.velmetia.ast.Term;
import com.velmetia.ast.Expressible;

import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

/**
 * Singleton: the only instance is created eagerly in the static field and the constructor is
 * private, so all callers share one map.
 */
public class ExpressionCache {

    private static final ExpressionCache instance = new ExpressionCache();
    /**
     * Keyed by expression text. Only lookupOrCreate inserts, and it always stores a new non-null
     * Literal; only clear removes entries.
     */
    private final Map<String, Literal> expressions;

    private ExpressionCache() {
        this.expressions = new HashMap<String, Literal>();
    }

    public static ExpressionCache getInstance() {
        return instance;
    }

    /**
     * Synchronized on the instance so that the lookup and the insert in lookupOrCreate act as one
     * step, and two threads asking for the same text receive the same Literal.
     */
    public synchronized Literal getExpression(final String expression) {
        return lookupOrCreate(expression);
    }

    /**
     * Uses the node's toText() as the key, so a node and a string with identical text share one
     * Literal.
     */
    public synchronized Literal getExpression(final Expressible variable) {
        return lookupOrCreate(variable.toText());
    }

    /**
     * Expects the instance lock to be held; both public callers hold it.
     */
    private Literal lookupOrCreate(String key) {
        Literal literal = this.expressions.get(key);

        if (literal != null) {
            return literal;
        }

        literal = new Literal(key);

        // put returns the earlier mapping. Because get has just returned null and null values are
        // never stored, a non-null result would mean the key was added after the lookup, which is
        // reported instead of silently replacing a Literal that callers may already hold.
        if (this.expressions.put(key, literal) != null) {
            throw new IllegalStateException(String.format("Expression '%s' already exists!", key));
        }

        return literal;
    }

    /**
     * Later lookups create fresh Literals, so a Literal handed out before clear is no longer the
     * one returned for the same text.
     */
    public synchronized void clear() {
        this.expressions.clear();
    }

    /**
     * Invalidates every expressible node within the given node's subtree, followed by the node's ancestors for as long
     * as they are expressible.
     */
    public void invalidateTree(final Expressible node) {
        // A node that is Expressible but not a TreeNode fails here with ClassCastException.
        TreeNode current = (TreeNode) node;

        invalidateAll(current);

        // The node itself was already invalidated by invalidateAll, so the upward walk starts at
        // its parent. It stops at the first ancestor that is not Expressible, including the null
        // parent above the root.
        current = current.getParent();

        while (current instanceof Expressible) {
            ((Expressible) current).invalidate();
            current = current.getParent();
        }
    }

    /**
     * Pre-order recursion invalidates a node before its children. Nodes that are not Expressible
     * are passed through, so Expressible descendants below them are still reached; the recursion
     * depth equals the tree depth.
     */
    private void invalidateAll(final TreeNode current) {
        if (current instanceof Expressible) {
            ((Expressible) current).invalidate();
        }

        ListIterator<TreeNode> children = current.childIterator();
        TreeNode currentChild;

        while (children.hasNext()) {
            currentChild = children.next();
            invalidateAll(currentChild);
        }
    }

    /**
     * Performs a substitution on a syntax tree. If the label of {@code tree} is the label of {@code a}, a copy of
     * {@code b} is returned. Otherwise a copy of {@code tree} is returned in which the subexpressions have been
     * substituted in the same way; replaced nodes are disposed and the affected nodes are invalidated.
     * 
     * @param tree The syntax tree in which substitutions need to be performed.
     * @param a The syntax tree that needs to be replaced.
     * @param b The replacement syntax tree.
     * @return A copy of {@code tree} in which all occurrences of {@code a} have been replaced by {@code b}.
     * @throws RuntimeException If the tree contains an unsupported kind of expressible.
     */
    public Expressible substitute(final Expressible tree, final Expressible a, final Expressible b) {
        // Working references shared by the branches below; paramPrevious and paramNext keep their
        // values across iterations of the parameter loop.
        TreeNode current;
        TreeNode frame;
        TreeNode child;
        TreeNode next;
        TreeNode previous;
        TreeNode following;
        TreeNode replacedTreeNode;
        TreeNode previousParam = null;
        TreeNode nextParam = null;
        Term declaration;
        CallNode call;
        BinaryExpression expression;
        Variable var;
        Method subst;
        Expressible substitution;
        Expressible condition;
        Expressible lhs;
        Expressible rhs;
        Expressible parameter;
        Expressible paramPrevious = null;
        Expressible paramNext = null;
        Expressible value;
        final Expressible result;

        // Matching compares the getCache() results by reference, not with equals. On a match the
        // subtree is not examined further and a copy of b is returned, so b itself is never placed
        // in the result.
        if (tree.getCache() == a.getCache()) {
            return b.duplicateAsExpressible();
        }

        // All changes are made on this copy, and the input tree stays where it was. The branch is
        // chosen by the copy's type in the order below, so a node that is a Term is handled as a
        // Term even if it is also one of the later kinds.
        result = tree.duplicateAsExpressible();

        if (result instanceof Term) {
            declaration = (Term) result;

            // A Term that is not a TreeNode has no children reachable here and is returned as
            // copied.
            if (declaration instanceof TreeNode) {
                current = (TreeNode) declaration;

                final Iterator<TreeNode> children = current.childIterator();

                while (children.hasNext()) {
                    child = children.next();

                    // Skips a node that lists itself as a child, which would otherwise recurse
                    // without end.
                    if (current.equals(child)) {
                        continue;
                    }

                    if (child instanceof Expressible) {
                        // Each child yields either a copy of b, when it matches a, or a rebuilt
                        // copy of itself.
                        substitution = this.substitute((Expressible) child, a, b);

                        if (substitution instanceof TreeNode) {
                            next = (TreeNode) substitution;

                            // The new node is linked in only when it, the old child and the copy
                            // are distinct objects and the child is still a child of the copy;
                            // otherwise the copy keeps the original child.
                            if (next != null && child != null && current != null && !current.equals(child)
                                    && !next.equals(child) && !next.equals(current) && current == child.getParent()) {
                                // Each neighbour must be null or another real child of the copy,
                                // so that the sibling links set below stay inside the same parent.
                                previous = child.getPreviousSibling();

                                if (previous == null || !previous.equals(child) && !previous.equals(current)
                                        && !previous.equals(next) && current.hasChild(previous)) {
                                    following = child.getNextSibling();

                                    if (following == null || !following.equals(child) && !following.equals(current)
                                            && !following.equals(next) && current.hasChild(following)) {

                                        // Link the substituted child in place of the original one.
                                        if (previous != null) {
                                            previous.setNextSibling(next);
                                        }

                                        current.insertAfter(following, next);

                                        if (following != null) {
                                            following.setPreviousSibling(next);
                                        }

                                        // The original child is disposed only after its neighbours
                                        // point at the replacement. Then the whole copy and its
                                        // Expressible ancestors are invalidated.
                                        child.dispose();
                                        this.invalidateTree((Expressible) declaration);
                                    } /* if */
                                } /* if */
                            } /* if */
                        } /* if */
                    } /* if */
                } /* while */
            } /* if */
        } else if (result instanceof LeafNode) {
            // A leaf node has no subexpressions to substitute.
        } else if (result instanceof CallNode) {
            // A call has one substitutable part, its owner.
            call = (CallNode) result;
            condition = call.getOwner();

            substitution = this.substitute(condition, a, b);

            if (substitution != null && call != null && !call.equals(substitution)) {
                substitution.setExtra(call);
            } /* if */

            if (condition != null) {
                // The copied owner is disposed because the substitution result takes its place.
                condition.dispose();
            } /* if */

            if (substitution instanceof TreeNode) {
                frame = (TreeNode) substitution;

                if (call != null && !call.equals(frame)) {
                    // Setting the parent is followed by invalidating the whole call subtree, not
                    // only the new owner.
                    frame.setParent(call);
                    this.invalidateAll((TreeNode) call);
                } /* if */
            } /* if */
        } else if (result instanceof BinaryExpression) {
            expression = (BinaryExpression) result;

            // The right operand is read only when the left is present and is not the expression
            // itself; otherwise rhs stays null.
            lhs = expression.getLeftOperand();
            rhs = null;

            if (lhs != null && !lhs.equals(expression)) {
                rhs = expression.getRightOperand();
            } /* if */

            // For example, with x+y where the copied x's getCache() is the same object as a's,
            // left becomes a copy of b and right becomes a rebuilt copy of y.
            final Expressible left = this.substitute(lhs, a, b);
            final Expressible right = this.substitute(rhs, a, b);

            if (left != null && right != null && expression != null && !left.equals(expression)
                    && !right.equals(expression) && !right.equals(left)) {
                // Both results are attached to the copied expression only when all three are
                // distinct objects.
                left.setLeft(expression);
                right.setRight(expression);
            } /* if */

            // The copied operands are disposed only when both exist and differ, so a single shared
            // operand is never disposed twice.
            if (lhs != null && rhs != null && !rhs.equals(lhs)) {
                lhs.dispose();
                rhs.dispose();
            } /* if */

            if (left instanceof TreeNode && right instanceof TreeNode) {
                TreeNode rightFrame = (TreeNode) right;
                TreeNode leftFrame = (TreeNode) left;

                if (expression != null && !leftFrame.equals(expression)
                        && !rightFrame.equals(expression) && !rightFrame.equals(leftFrame)) {
                    // The new right operand gets the left one as its next sibling. Both are then
                    // added to the expression, left first, and the expression subtree is
                    // invalidated.
                    rightFrame.setNextSibling(leftFrame);
                    expression.addChild(leftFrame);
                    expression.insertAfter(leftFrame, rightFrame);
                    this.invalidateAll((TreeNode) expression);
                } /* if */
            } /* if */
        } else if (result instanceof Variable) {
            var = (Variable) result;

            // Only a Method has parameters; a plain Variable goes straight to the receiver step.
            if (var instanceof Method) {
                subst = (Method) var;

                if (subst != null) {
                    final Iterator<Expressible> iterator = subst.parameterIterator();

                    while (iterator.hasNext()) {
                        parameter = iterator.next();

                        // Skips a method that lists itself as a parameter, which would otherwise
                        // recurse without end.
                        if (parameter.equals(subst)) {
                            continue;
                        }

                        substitution = this.substitute(parameter, a, b);

                        // Neighbours of the parameter; they keep their values when not looked up again.
                        paramPrevious = subst.getPreviousParameter(parameter);

                        if (paramPrevious == null
                                || !paramPrevious.equals(subst) && !paramPrevious.equals(parameter)) {
                            paramNext = subst.getNextParameter(parameter);
                        } /* if */

                        // The parameter list changes only when the new node differs from the
                        // method and from the old parameter, the old parameter still belongs to
                        // the method, and each known neighbour is a different parameter of the
                        // same method.
                        if (substitution != null && !substitution.equals(subst) && !substitution.equals(parameter)
                                && (paramNext == null || !paramNext.equals(subst))
                                && (paramPrevious == null || !paramPrevious.equals(subst))
                                && subst.hasParameter(parameter)
                                && (paramNext == null || !paramNext.equals(parameter)
                                        && !paramNext.equals(substitution) && subst.hasParameter(paramNext))
                                && (paramPrevious == null || !paramPrevious.equals(parameter)
                                        && !paramPrevious.equals(substitution)
                                        && subst.hasParameter(paramPrevious))) {
                            // The old parameter is removed and disposed before the substitution is
                            // inserted relative to paramNext.
                            subst.removeParameter(parameter);
                            parameter.dispose();
                            subst.insertParameterAfter(paramNext, substitution);
                        } /* if */

                        // nextParam and previousParam are declared outside the loop, so they are
                        // cleared first and only set when the neighbour is a TreeNode.
                        nextParam = null;
                        if (paramNext instanceof TreeNode) {
                            nextParam = (TreeNode) paramNext;
                        } /* if */

                        if (substitution instanceof TreeNode) {
                            replacedTreeNode = (TreeNode) substitution;

                            previousParam = null;
                            if (paramPrevious instanceof TreeNode) {
                                previousParam = (TreeNode) paramPrevious;
                            } /* if */

                            if (subst != null && !replacedTreeNode.equals(subst)
                                    && (nextParam == null || !nextParam.equals(subst))
                                    && (previousParam == null || !previousParam.equals(subst))
                                    && (nextParam == null || !nextParam.equals(replacedTreeNode)
                                            && subst.hasChild(nextParam))
                                    && (previousParam == null || !previousParam.equals(replacedTreeNode)
                                            && subst.hasChild(previousParam))) {
                                // The method is invalidated before the relinking and its whole
                                // subtree afterwards through invalidateAll(var); var and subst are
                                // the same object.
                                subst.invalidate();

                                if (previousParam != null) {
                                    replacedTreeNode.setPreviousSibling(previousParam);
                                }

                                if (nextParam != null) {
                                    replacedTreeNode.setNextSibling(nextParam);
                                }

                                subst.insertAfter(nextParam, replacedTreeNode);
                                this.invalidateAll((TreeNode) var);
                            } /* if */
                        } /* if */

                    } /* while */
                } /* if */
            } /* if */

            // Every Variable, whether or not it is a Method, then has its receiver substituted.
            value = var.getReceiver();

            // A missing receiver, or one that is the variable itself, leaves the copy unchanged.
            if (value == null || var.equals(value)) {
                return result;
            } /* if */

            // The old receiver is detached first: the reference is cleared, and so is the
            // receiver's parent link when it points back at var. Only then is the substituted
            // receiver attached.
            var.setReceiver(null);

            if (value instanceof TreeNode) {
                frame = (TreeNode) value;

                if (var != null && !var.equals(frame) && var == frame.getParent()) {
                    frame.setParent(null);
                } /* if */
            } /* if */

            substitution = this.substitute(value, a, b);

            if (substitution != null && var != null && !var.equals(substitution)) {
                var.setReceiver(substitution);
            } /* if */

            if (substitution instanceof TreeNode) {
                replacedTreeNode = (TreeNode) substitution;

                if (var != null && !var.equals(replacedTreeNode)) {
                    // The new receiver becomes the first child of the variable. Then it and its
                    // Expressible ancestors, including var, are invalidated.
                    var.insertChildAt(0, replacedTreeNode);
                    this.invalidateTree(substitution);
                } /* if */
            } /* if */
        } else {
            // Reached for a copy of none of the five handled kinds; the copy is dropped and
            // nothing is returned.
            throw new RuntimeException("Unsupported Expressible: '" + result.getClass() + "'.");
        } /* if */

        // Outside the matched case, the value returned is always the copy made at the top,
        // whichever branch changed it.
        return result;
    }

}
