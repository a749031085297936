/*
 * Folds constant boolean subexpressions into BooleanLiteral nodes and keeps the operand fields of
 * expression nodes in step with their actual children. Each visit method calls super.visit first
 * and only then inspects the node. When a node folds, replaceNode splices the replacement into the
 * parent's child list and sibling chain. Because replaceNode changes only tree links, parent nodes
 * later compare their operand fields with their children, reassign them and invalidate the shared
 * ExpressionCache entry. Nodes without a parent are skipped wherever a replacement could happen,
 * since replaceNode needs the parent.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.ast.BinaryExpression;
import com.velmetia.ast.BooleanLiteral;
import com.velmetia.ast.CallNode;
import com.velmetia.ast.Conjunction;
import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.Not;
import com.velmetia.ast.Or;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.logic.TriState;
import com.velmetia.expressions.ExpressionCache;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.visitor.LayoutVisitor;

/**
 * Simplifies boolean values. Constant boolean values and constant inversion of
 * boolean OR's and Conjunctions are collapsed. Operands of expression nodes are
 * updated to their current children.
 */
public class BooleanSimplifier extends LayoutVisitor<BaseSetContainer>{
    
    public BooleanSimplifier() {
        super();
    }

    @Override
    public void visit(TermWrapper node, BaseSetContainer ctx) {
        super.visit(node, ctx);
        TreeNode firstChild = node.getFirstChild();
        // A child may have been swapped by replaceNode during super.visit, which leaves the
        // operand field pointing at the old node, so the first child is copied over whenever the
        // two differ by identity.
        if (firstChild == node.getOperand()){
            return;
        }
        node.setOperand((Expressible) firstChild);
    }
    
    @Override
    public void visit(CallNode node, BaseSetContainer ctx) {
        if (node.getParent() == null){
            return;
        }
        super.visit(node, ctx);
        // The call folds only when constantKindOf reports TRUE or FALSE; otherwise its owner is
        // synced to the first child, and the cached data for the node is invalidated only when the
        // owner actually changed.
        TriState tmpValue = this.constantKindOf(node);
        if (tmpValue == TriState.TRUE){
            BooleanLiteral constantValue = new BooleanLiteral(true);
            this.replaceNode(node, constantValue);
            return;
        }
        if (tmpValue == TriState.FALSE){
            BooleanLiteral constantValue = new BooleanLiteral(false);
            this.replaceNode(node, constantValue);
            return; 
        }
        TreeNode owner = node.getFirstChild();
        if (node.getOwner() != owner){
            node.setOwner((Expressible) owner);
            ExpressionCache.getInstance().invalidateTree(node);
        }
    }

    @Override
    public void visit(BinaryExpression node, BaseSetContainer ctx) {
        if (node.getParent() == null){
            return;
        }        
        super.visit(node, ctx);
        
        // if invalid tree then do nothing
        if (node.getChildCount() != 2){
            return;
        }
        
        // Both operands are compared by identity with the two children, and the cache is
        // invalidated once even when both sides changed.
        TreeNode newLeft = node.getChildAt(0);
        TreeNode newRight = node.getChildAt(1);
        boolean invalid = false;
        if (node.getLeftOperand() != newLeft){
            invalid = true;
            node.setLeftOperand((Expressible) newLeft);
        }
        if (node.getRightOperand() != newRight){
            invalid = true;
            node.setRightOperand((Expressible) newRight);
        }
        if (invalid){
            ExpressionCache.getInstance().invalidateTree(node);
        }
    }

    @Override
    public void visit(Or node, BaseSetContainer ctx) {
        if (node.getParent() == null){
            return;
        }        
        super.visit(node, ctx);
        this.simplifyBinary(node, ctx);
    }

    @Override
    public void visit(Conjunction node, BaseSetContainer ctx) {
        if (node.getParent() == null){
            return;
        }        
        super.visit(node, ctx);
        this.simplifyBinary(node, ctx);
    }

    @Override
    public void visit(EqualsOperator node, BaseSetContainer ctx) {
        if (node.getParent() == null){
            return;
        }
        super.visit(node, ctx);
        Expressible left = node.getLeftOperand();
        Expressible right = node.getRightOperand();
        // Two string values with identical literal text fold to true; if the texts differ and each
        // holds exactly one TextNode child, the comparison folds to false, e.g. "a" == "b". Any
        // other string pair falls through to the boolean checks below.
        if (left instanceof StringValueNode && right instanceof StringValueNode){
            StringValueNode leftValueNode = (StringValueNode) left;
            StringValueNode rightValueNode = (StringValueNode) right;
            if (leftValueNode.getLiteralText().equals(rightValueNode.getLiteralText())){
                this.replaceNode(node, new BooleanLiteral(true));
                return;
            }
            if (leftValueNode.getChildCount() == 1 &&
                (leftValueNode.getFirstChild() instanceof TextNode) &&
                rightValueNode.getChildCount() == 1 &&
                (rightValueNode.getFirstChild() instanceof TextNode)){
                this.replaceNode(node, new BooleanLiteral(false));
                return;
            }
        }
        // With a constant operand the result follows the truth table: true == x becomes x, false
        // == x becomes Not(x), and the same holds with the constant on the right, e.g. x == false
        // is replaced by Not(x). When neither side is constant the node stays.
        TriState leftValue = this.constantKindOf(left);
        TriState rightValue = this.constantKindOf(right);
        if (leftValue == TriState.TRUE){
            if (rightValue == TriState.TRUE){
                BooleanLiteral constantValue = new BooleanLiteral(true);
                this.replaceNode(node, constantValue);
                return; 
            }
            if (rightValue == TriState.FALSE){
                BooleanLiteral constantValue = new BooleanLiteral(false);
                this.replaceNode(node, constantValue);
                return; 
            }
            this.replaceNode(node, (TreeNode) node.getRightOperand());
            return; 
        }
        if (leftValue == TriState.FALSE){
            if (rightValue == TriState.TRUE){
                BooleanLiteral constantValue = new BooleanLiteral(false);
                this.replaceNode(node, constantValue);
                return; 
            }
            if (rightValue == TriState.FALSE){
                BooleanLiteral constantValue = new BooleanLiteral(true);
                this.replaceNode(node, constantValue);
                return; 
            }
            // The new Not takes the operand both as its owner and as its only child, so
            // constantKindOf, which reads the owner, and the tree see the same node.
            Not term = new Not();
            term.setOwner(node.getRightOperand());
            term.addChild((TreeNode) term.getOwner());
            this.replaceNode(node, term);
            return; 
        }
        if (rightValue == TriState.TRUE){
            this.replaceNode(node, (TreeNode) node.getLeftOperand());
            return; 
        }
        if (rightValue == TriState.FALSE){
            Not term = new Not();
            term.setOwner(node.getLeftOperand());
            term.addChild((TreeNode) term.getOwner());
            this.replaceNode(node, term);
            return; 
        }
    }

    /**
     * Operands sharing the same cache object are treated as one expression, so x AND x or x OR x
     * collapse to the left operand. Otherwise the right operand is tested for a constant first,
     * then the left, and at most one replacement happens.
     */
    private void simplifyBinary(BinaryExpression node, BaseSetContainer ctx) {
        Expressible left = node.getLeftOperand();
        Expressible right = node.getRightOperand();
        TreeNode leftNode = (TreeNode) left;
        if (left.getCache() == right.getCache()){
            this.replaceNode(node, leftNode);
            return;
        }
        TreeNode rightNode = (TreeNode) right;
        if (!this.simplifyWithOperands(node, leftNode, rightNode)){
            this.simplifyWithOperands(node, rightNode, leftNode);
        }
    }

    /**
     * Returns false and changes nothing when right is not constant. For a Conjunction, a true
     * constant keeps the other operand and a false one keeps the constant; for an Or the choice
     * flips, e.g. a OR false gives kind FALSE, choice false, flipped to true, so a replaces the
     * node.
     */
    private boolean simplifyWithOperands(BinaryExpression node, TreeNode left, TreeNode right) {
        TriState kind = this.constantKindOf((Expressible) right);
        if (kind == TriState.UNDEFINED){
            return false;
        }
        boolean choice = (kind == TriState.TRUE);
        if (node instanceof Or){
            choice = !choice;
        }
        this.replaceNode(node, choice ? left : right);
        return true;
    }

    /**
     * Precondition: node has a parent. newNode is inserted right after node before node is
     * removed, so it keeps node's position; the previous links of next and newNode are then set
     * explicitly to newNode and prev.
     */
    private void replaceNode(TreeNode node, TreeNode newNode) {
        TreeNode parent = node.getParent();
        TreeNode next = node.getNextSibling();
        TreeNode prev = node.getPreviousSibling();
        parent.insertAfter(node, newNode);
        parent.removeChild(node);
        if (next != null){
            next.setPreviousSibling(newNode);
        }
        newNode.setPreviousSibling(prev);
    }

    /**
     * Returns the constant boolean value of the expression, or
     * {@link TriState#UNDEFINED} if it is not constant.
     */
    private TriState constantKindOf(Expressible expression){
        // Literals give their own value; a Not gives the negation of its owner's kind, recursing,
        // so Not(Not(true)) yields TRUE. Anything else is UNDEFINED.
        if (expression instanceof BooleanLiteral){
            BooleanLiteral valueNode = (BooleanLiteral) expression;
                return TriState.ofBoolean(valueNode.isValue());
        }
        
        // simplify constant negation
        if (expression instanceof Not){
            Not negation = (Not) expression;
            return this.constantKindOf(negation.getOwner()).negate();
        }
        return TriState.UNDEFINED;
    }


}
