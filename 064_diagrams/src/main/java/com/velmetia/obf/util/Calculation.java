package com.velmetia.obf.util;

import org.eclipse.emf.transaction.RunnableWithResult;

/**
 * A runnable whose result is computed by {@link #calculate()}, so it can be run through an editing
 * domain (exclusively or in a transaction) and its value read afterwards with getResult.
 *
 * @param <T> the type of the result
 */
public abstract class Calculation<T> extends RunnableWithResult.Impl<T> {

	/**
	 * Computes the value that run stores as the result.
	 */
	public abstract Object calculate();

	@SuppressWarnings("unchecked")
	public void run() {
		setResult((T) calculate());
	}
}
