package com.velmetia.obf.config;

import com.velmetia.logic.MatchException;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;

import java.io.Serializable;

/**
 * Computes from a parse state the states the parse continues with. Null leaves the state as it
 * is; otherwise the array holds at least one state.
 */
public interface Supplement extends Serializable {

	TreeNode[] supply(TreeNode treeNode, WalkContext context) throws MatchException;
}
