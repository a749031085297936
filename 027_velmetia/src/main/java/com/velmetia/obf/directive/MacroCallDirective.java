package com.velmetia.obf.directive;

import com.velmetia.obf.choice.ChoiceItem;

/**
 * A rule element's call of a macro, made for one choice of its rule.
 */
public interface MacroCallDirective {

	ChoiceItem getChoiceItem();
}
