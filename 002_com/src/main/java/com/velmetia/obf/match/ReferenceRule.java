package com.velmetia.obf.match;

import com.velmetia.ast.Reference;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;

/**
 * Rule for the root block of a template: the walk enters the template at its first node. A
 * template without nodes ends the walk of this path where it stands.
 */
public class ReferenceRule extends AbstractRule<Reference> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean handle(TreeNode node, Reference reference, WalkContext walkContext) {
        com.velmetia.ast.TreeNode first = reference.getFirstChild();
        if (first == null) {
            return true;
        }
        node.setSettings(first);
        walkContext.push(node);
        return false;
    }
}
