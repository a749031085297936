package com.velmetia.obf.result;

/**
 * A node of a parse result as the result viewer reads it: the stretch of text it matched, the
 * terminal elements below it and the element of the parse rule it stands for.
 */
public interface ResultNode {

	/** The length of the text the node matched. */
	int getLength();

	/** The number of terminal elements the node matched. */
	int getTerminalCount();

	RuleElement getRuleElement();
}
