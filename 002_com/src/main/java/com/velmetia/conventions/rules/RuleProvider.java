package com.velmetia.conventions.rules;

import java.util.List;

/**
 * Contributes the convention rules of a template language; they join the rules read from the
 * mapping files.
 */
public interface RuleProvider {

	List<RuleBase> getRules();
}
