package com.velmetia.obf.matcher;

import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.tree.TerminalElement;

/**
 * Matches the input at a terminal of the parse state. Returns true when the walk goes on from
 * the state, false when the matcher pushed its own continuations or the state failed.
 */
public interface Matcher2 {

	boolean match(TerminalElement terminal, TreeNode node, WalkContext context);
}
