package com.velmetia.obf.result;

import com.velmetia.obf.choice.ChoiceSet;
import com.velmetia.obf.directive.MacroCallDirective;

/**
 * The element of a parse rule that a result node stands for: its index among the rule's
 * elements, its position in the rule's text and the macro it calls.
 */
public interface RuleElement {

	int getIndex();

	int getPosition();

	/** The macro the element calls, <code>null</code> for none. */
	MacroCallDirective getMacroCall();

	/** The choices of the element's rule. */
	ChoiceSet getChoices();
}
