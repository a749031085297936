package com.velmetia.obf.result;

import com.velmetia.obf.compartment.Compartment;
import com.velmetia.obf.queue.ParserQueueElement;

import java.util.List;

/**
 * A node of a parse result as the result viewer reads it: the stretch of text it matched, the
 * terminal elements below it, the element of the parse rule it stands for, its children, the
 * nodes that follow it in sequence, the compartment it filled and whether it completed or is to be
 * retried.
 */
public interface ResultNode {

	/** The length of the text the node matched. */
	int getLength();

	/** The number of terminal elements the node matched. */
	int getTerminalCount();

	RuleElement getRuleElement();

	/** The rule element as the viewer's tree shows it, with its choices. */
	RuleElement getDefinition();

	/** The compartment the node's content was built into, <code>null</code> for none. */
	Compartment getContent();

	/** A compartment of details, <code>null</code> for none. */
	Compartment getDetail();

	int getChildCount();

	List<ResultNode> getChildren();

	int getSequentialChildCount();

	List<ResultNode> getSequentialChildren();

	/** The compartment the node filled, <code>null</code> for none. */
	Compartment getCompartment();

	/** Whether the node matched all of its rule. */
	boolean isComplete();

	/** Whether the node is to be parsed again. */
	boolean isRetry();

	/** The entry the node was parsed from. */
	ParserQueueElement getQueueElement();

	/** The node's state: the compartment it filled. */
	Compartment getState();
}
