package com.velmetia.obf.match;

import com.velmetia.ast.Block2;
import com.velmetia.ast.ExpressionVariable;
import com.velmetia.grammar.rule.FileNode;
import com.velmetia.grammar.rule.ParseContext;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;

/**
 * Rule for a file statement: its file name must match, then the walk enters the file's body. A
 * failed match invalidates the node.
 */
public class PredicateRule extends AbstractRule<ExpressionVariable> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean handle(TreeNode node, ExpressionVariable file, WalkContext walkContext) {
        ParseContext context = new ParseContext(null);
        context.setState(node);
        context.setCurrentMatch(node.getLast());
        if (!FileNode.matchFile(file, context, walkContext)) {
            node.invalidate();
            return false;
        }
        TreeNode state = context.getState();
        Block2 body = file.getTargetClass();
        if (body == null && state == node) {
            return true;
        }
        // The fragments of the match may have moved the walk to another node.
        state.setSettings(body != null ? body : file.getDeepestLastNode());
        walkContext.push(state);
        return false;
    }
}
