/*
 * Signals a failed match and carries a DefaultBinding holding an optional secondary tree node and
 * target parse result, stored as the exception's state for handlers to read back.
 */
package com.velmetia.logic;

import com.velmetia.obf.bindings.DefaultBinding;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.matcher.MatchStateException;
import com.velmetia.ast.TreeNode;

public class MatchException extends MatchStateException {
	
	/**
	 * Its binding holds null for both the secondary node and the target.
	 */
	public static final MatchException INSTANCE = new MatchException("shared instance");

	public MatchException(String message) {
		this(message, null, null);
	}

	public MatchException(String message, TreeNode secondary, ParseResultView target) {
		super(message);
		DefaultBinding state = new DefaultBinding();
		state.setSecondary(secondary);
		state.setTarget(target);
		setState(state);
	}

}
