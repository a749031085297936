package com.velmetia.obf.result;

/**
 * The element of a parse rule that a result node stands for: its index among the rule's elements
 * and its position in the rule's text.
 */
public interface RuleElement {

	int getIndex();

	int getPosition();
}
