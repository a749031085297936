package com.velmetia.obf.match;

import com.velmetia.ast.IfStatement;
import com.velmetia.ast.LinkedPair;
import com.velmetia.ast.PairNode;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;

import java.util.Iterator;

/**
 * Alternative rule for an if statement: no condition is decided. The walk goes on in every branch
 * body and, without an else branch, also past the statement, each in its own child node.
 */
public class ChainPropagator extends AbstractRule<IfStatement> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean handle(TreeNode node, IfStatement statement, WalkContext walkContext) {
        propagate(node, statement.getCondition(), walkContext);
        for (Iterator<PairNode> it = statement.elseIfStatementIterator(); it.hasNext();) {
            propagate(node, it.next().getFirst(), walkContext);
        }
        LinkedPair otherwise = statement.getElseStatement();
        if (otherwise != null) {
            propagate(node, otherwise.getFirst(), walkContext);
        } else {
            propagate(node, statement.getDeepestLastNode(), walkContext);
        }
        return false;
    }

    private void propagate(TreeNode node, com.velmetia.ast.TreeNode start, WalkContext walkContext) {
        TreeNode branch = new TreeNode();
        branch.setDepth(node.getDepth());
        branch.setSettings(start);
        node.addChild(branch);
        walkContext.push(branch);
    }
}
