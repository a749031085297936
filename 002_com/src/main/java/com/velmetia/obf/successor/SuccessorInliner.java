/*
 * Flattens an if statement whose body holds only if statements into its parent, folding the outer
 * condition into each inner one. doInline returns false without changes when the condition
 * compares a variable bound to the generation helper's part-id field handler, when the outer if
 * has else-if or else branches, or when its body holds anything but if statements. Otherwise each
 * inner condition and else-if condition becomes a conjunction of a copy of the outer condition
 * with its own, each inner else becomes an else-if guarded by a copy of the outer condition, the
 * inner ifs are moved into the parent and the outer if is removed. A lazily created single
 * instance does the work behind the static inlineSuccessors.
 */
package com.velmetia.obf.successor;

import com.velmetia.codegen.util.MemberFragmentTupleAccessor;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.ast.Block2;
import com.velmetia.ast.Conjunction;
import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.LinkedPair;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;

import java.util.ListIterator;

public class SuccessorInliner {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SuccessorInliner instance;

    private SuccessorInliner() {
    }

    public static SuccessorInliner getInstance() {
        if (instance == null) {
            instance = new SuccessorInliner();
        }

        return instance;
    }

    /**
     * Returns true when the tree was changed, false when the node was left as it was.
     */
    public static boolean inlineSuccessors(IfStatement node) {
        return getInstance().doInline(node);
    }

    private boolean doInline(IfStatement node) {
        // Used only for the part-id field comparison below.
        MemberFragmentTupleAccessor layout = CodegenPlugin.getDefault().getGenerationHelper();
        Expressible condition = node.getTerm().getOperand();

        // Conditions on a variable bound to the layout's feature handler are not inlined
        if (condition instanceof EqualsOperator && ((EqualsOperator) condition).getLeftOperand() instanceof Variable) {
            FeatureBinding binding = ((Variable) ((EqualsOperator) condition).getLeftOperand()).getKind();

            if (binding != null && binding.getFeatureHandler() == layout.getPartIdField()) {
                return false;
            }
        }

        // Only a plain if without else-if or else can be folded, since the other branches have no
        // place to go.
        if (node.getElseIfStatementCount() > 0 || node.getElseStatement() != null) {
            return false;

        } else {
            // An empty body passes this check; nothing is then moved and the outer if is still
            // removed.
            for (final ListIterator nodeIterator = node.getCondition().childIterator(); nodeIterator.hasNext(); ) {
                Object nextRoot = nodeIterator.next();
                // Only a body consisting solely of if statements can be inlined
                if (!(nextRoot instanceof IfStatement)) {
                    return false;
                }
            }
        }

        // The unchecked cast holds, as the loop above proved every child is an IfStatement.
        for (final ListIterator<IfStatement> statementsIterator = (ListIterator) node.getCondition().childIterator();
             statementsIterator.hasNext(); ) {
            IfStatement currentCondition = statementsIterator.next();
            // With outer condition x, inner if (a) ... else if (b) ... else ... becomes if (x &&
            // a) ... else if (x && b) ...
            relinkSuccessor(condition, currentCondition.getTerm());

            for (final ListIterator<PairNode> elseIfIterator = currentCondition.elseIfStatementIterator();
                 elseIfIterator
                         .hasNext(); ) {
                PairNode elseIfCondition = elseIfIterator.next();
                relinkSuccessor(condition, elseIfCondition.getSecond());
            }

            // The else branch is turned into an else-if guarded by the outer condition
            LinkedPair elseNode = currentCondition.getElseStatement();

            if (elseNode != null) {
                // The new else-if is guarded by x alone; as it follows the other branches, it is
                // still reached only when their conditions fail.
                PairNode newElse = new PairNode();
                TermWrapper newElseSuccessor = new TermWrapper();
                Expressible copyCondition = condition.duplicateAsExpressible();
                // It takes the loop of the joined branch's condition, as relinkSuccessor gives it.
                copyCondition.setAttribute(currentCondition.getTerm().getOperand().getAttribute());

                newElse.setSecond(newElseSuccessor);
                newElse.addChild(newElseSuccessor);

                newElseSuccessor.setOperand(copyCondition);
                newElseSuccessor.addChild((TreeNode) copyCondition);

                Block2 elseBlock = elseNode.getFirst();
                newElse.addChild(elseBlock);
                newElse.setFirst(elseBlock);
                newElseSuccessor.setPreviousSibling(elseBlock);
                newElse.setNextSibling(elseNode.getNextSibling());

                currentCondition.addChild(newElse);
                currentCondition.addElseIfStatement(newElse);
                TreeUtils.removeSubtree(elseNode);
            }

        }

        // Move the nested statements into the parent in place of this node
        TreeNode parent = node.getParent();
        TreeNode nextSibling = node.getNextSibling();
        TreeNode previousSibling = node.getPreviousSibling();

        for (final ListIterator nestingIterator = node.getCondition().childIterator();
             nestingIterator.hasNext(); ) {
            TreeNode currentRoot = (TreeNode) nestingIterator.next();

            if (nextSibling == null) {
                parent.insertChildAt(0, currentRoot);

            } else {
                parent.insertAfter(nextSibling, currentRoot);
                nextSibling.setPreviousSibling(currentRoot);
            }

            nextSibling = currentRoot;
        }

        // The last statement moved gets the removed node's previous sibling as its own.
        if (nextSibling != null) {
            nextSibling.setPreviousSibling(previousSibling);
        }

        TreeUtils.removeSubtree(node);
        return true;
    }

    /**
     * Replaces the successor's operand by the conjunction of a copy of the given condition and that operand.
     */
    private void relinkSuccessor(Expressible condition, TermWrapper successor) {
        // For operand a and condition x, the operand becomes a Conjunction with a copy of x on the
        // left and a on the right, taking a's attribute; the wrapper's children are replaced so
        // the conjunction is its only child.
        Expressible successorCondition = successor.getOperand();
        Conjunction newSuccessor = new Conjunction();
        Expressible copyCondition = condition.duplicateAsExpressible();

        newSuccessor.setLeftOperand(copyCondition);
        newSuccessor.setRightOperand(successorCondition);
        newSuccessor.setAttribute(successorCondition.getAttribute());
        newSuccessor.addChild((TreeNode) copyCondition);
        newSuccessor.addChild((TreeNode) successorCondition);

        ((TreeNode) copyCondition).setPreviousSibling((TreeNode) successorCondition);
        successor.setOperand(newSuccessor);
        successor.removeAllChildren();
        successor.addChild(newSuccessor);
    }

}
