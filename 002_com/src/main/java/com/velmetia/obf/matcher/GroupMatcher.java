package com.velmetia.obf.matcher;

import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.tree.TerminalElement;

/**
 * Matches a chain of terminals that resolve to one another, from the innermost to the given one,
 * at a tree node.
 */
public interface GroupMatcher {

	boolean match(TerminalElement[] terminals, TreeNode node, WalkContext context);
}
