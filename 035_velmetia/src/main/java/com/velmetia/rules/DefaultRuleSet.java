/*
 * Holds one lazily created rule set made of a NameRule and a PropertyNameProvider.
 */
package com.velmetia.rules;

import com.velmetia.obf.checks.NameRule;
import com.velmetia.obf.checks.PropertyNameProvider;
import com.velmetia.obf.checks.Rule;
import com.velmetia.obf.checks.RuleSet;

/**
 * Default rule set.
 */
public class DefaultRuleSet extends RuleSet {
	private static RuleSet instance = null;

	private DefaultRuleSet() {
		super( new Rule[] {
				new NameRule(),
				new PropertyNameProvider()
		});
	}

	/** get DefaultRuleSet */
	public static RuleSet getInstance() {
		// The first call builds the instance; later calls return the same object.
		if (instance == null) instance = new DefaultRuleSet();
		return instance;
	}

}
