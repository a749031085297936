package com.velmetia.obf.bindings;

import com.velmetia.ast.TreeNode;
import com.velmetia.obf.cfg.ParseResultView;

// A Binding links a target with a primary and a secondary tree node.

public interface Binding {
	/**
	 * Setters compare by identity and return true only when the stored reference changes.
	 */
	boolean setTarget(ParseResultView parseResult);
	ParseResultView getTarget(); // null if unset
	boolean setPrimary(TreeNode primary);
	TreeNode getPrimary(); // null if unset
	boolean setSecondary(TreeNode secondary);
	TreeNode getSecondary(); // null if unset
	void release();
}
