/*
 * A rule failure that carries a TargetLink built from the source node and the match context, so a
 * catcher can add it to a chain as an error link.
 */
package com.velmetia.obf.rules;

import com.velmetia.links.TargetLink;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.core.EngineException;
import com.velmetia.obf.walker.MatchContext;

public class RuleException extends EngineException {

	public RuleException(String message, Node sourceNode, MatchContext walker) {
		super(message);
		TargetLink link = new TargetLink();
		link.setNode(sourceNode);
		link.setContext(walker);
		setErrorLink(link);
	}

	/**
	 * Message-only form; the link gets null node and context.
	 */
	public RuleException(String message) {
		this(message, null, null);
	}

	/**
	 * One prebuilt instance whose link holds no node or context.
	 */
	public static final RuleException SHARED_INSTANCE = new RuleException("shared instance");
}
