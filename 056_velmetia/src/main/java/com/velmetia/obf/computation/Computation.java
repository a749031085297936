package com.velmetia.obf.computation;

/**
 * A computation that yields a result.
 */
public interface Computation<T> {
	T calculate();
}
