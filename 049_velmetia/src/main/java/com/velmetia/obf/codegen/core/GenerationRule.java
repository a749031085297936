package com.velmetia.obf.codegen.core;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * The scheduling rule that every generation job holds, so that no two of them run at once.
 */
public final class GenerationRule implements ISchedulingRule {

	private static final GenerationRule RULE = new GenerationRule();

	private GenerationRule() {
	}

	public static ISchedulingRule getRule() {
		return RULE;
	}

	@Override
	public boolean contains(ISchedulingRule rule) {
		return rule == this;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		return rule == this;
	}
}
