package com.velmetia.obf.util;

/**
 * A calculation whose typed result is computed by computeResult.
 *
 * @param <T> the type of the result
 */
public abstract class ResultTask<T> extends Calculation<T> {

	public abstract T computeResult();
}
