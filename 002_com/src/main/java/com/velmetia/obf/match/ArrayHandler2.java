/*
 * Expands an expression statement into the tree variants its expression supplies and pushes each
 * one onto the walk context; a failed match invalidates the instruction instead.
 */
package com.velmetia.obf.match;

import com.velmetia.ast.ExpressionStatement;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.logic.MatchException;

public class ArrayHandler2 extends AbstractRule<ExpressionStatement> {

    @Override
    public boolean handle(TreeNode instruction, ExpressionStatement node, WalkContext walkContext) {
        try {
            TreeNode[] variants = node.getExpression().supply(instruction, walkContext);

            // A null result pushes nothing and returns true; pushed variants or a failed match
            // return false.
            if (variants == null) {
                return true;
            }

            //push variants on stack
            for (TreeNode tree : variants) {
                walkContext.push(tree);
            }

        }
        catch (MatchException ex) {
            instruction.invalidate();
        }

        return false;
    }
}
