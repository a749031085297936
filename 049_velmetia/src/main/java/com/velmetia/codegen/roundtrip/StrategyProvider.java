/*
 * Single-method source of a GenerationStrategy for callers that need one.
 */
package com.velmetia.codegen.roundtrip;

public interface StrategyProvider {
	public GenerationStrategy getStrategy();
}
