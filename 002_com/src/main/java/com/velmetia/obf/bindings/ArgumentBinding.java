/*
 * Stores a target view plus a primary and a secondary tree node for one binding, keeping the
 * target link two-way through containsRule; every setter compares by reference and returns true
 * only when it replaced the value.
 */
package com.velmetia.obf.bindings;

import com.velmetia.ast.TreeNode;
import com.velmetia.obf.cfg.ParseResultView;

public class ArgumentBinding implements Binding {
	private ParseResultView target;
	private TreeNode primary;
	private TreeNode secondary;

	@Override
	public boolean setTarget(ParseResultView target) {
		boolean changed = false;
		if (this.target != target) {
			final ParseResultView oldTarget = this.target;
			if (this.target != null) {
				// Cleared before the old view is told, so if that view calls back setTarget(null)
				// here, the identity check already matches and nothing is sent twice.
				this.target = null;
				oldTarget.containsRule((Binding)null);
			}
			this.target = target;
			if (target != null) {
				target.containsRule(this);
			}
			changed = true;
		}
		return changed;
	}

	@Override
	public ParseResultView getTarget() {
		return this.target;
	}

	@Override
	public boolean setPrimary(TreeNode primary) {
		boolean changed = false;
		if (this.primary != primary) {
			this.primary = primary;
			changed = true;
		}
		return changed;
	}

	@Override
	public TreeNode getPrimary() {
		return this.primary;
	}

	@Override
	public boolean setSecondary(TreeNode secondary) {
		boolean changed = false;
		if (this.secondary != secondary) {
			this.secondary = secondary;
			changed = true;
		}
		return changed;
	}

	@Override
	public TreeNode getSecondary() {
		return this.secondary;
	}

	@Override
	public void release() {
		this.setTarget(null);
		this.setPrimary(null);
		this.setSecondary(null);		
	}
}
