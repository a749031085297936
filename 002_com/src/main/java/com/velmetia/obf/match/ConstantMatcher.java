package com.velmetia.obf.match;

import com.velmetia.ast.ConstantTerm;
import com.velmetia.grammar.rule.EndOfFileNode;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;

/**
 * Rule for the end-of-file constant of a template: the path goes on to the end of the template.
 */
public class ConstantMatcher extends AbstractRule<ConstantTerm> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean handle(TreeNode node, ConstantTerm term, WalkContext walkContext) {
        return EndOfFileNode.matches(term, node, walkContext);
    }
}
