/*
 * Lets a command report its result either as one value or as a collection. The two defaults are
 * defined through each other, so a subclass must override getResult or singleResult.
 */
package com.velmetia.emf.util;

import java.util.Collection;
import java.util.Collections;

public abstract class SingleResultTask<P, R> extends AffectedResultCommand<P, R> implements SingleResultCommand<P, R> {

	@Override
	public Collection<R> getResult() {
		return Collections.singletonList(this.singleResult());
	}

	@Override
	public R singleResult() {
		// An empty result gives null and one element gives that element. More than one element
		// throws IllegalStateException.
		Collection<R> result = this.getResult();
		if (result.isEmpty()) {
			return null;
		} else if (result.size() == 1) {
			return result.iterator().next();
		} else {
			throw new IllegalStateException();
		}
	}

}
