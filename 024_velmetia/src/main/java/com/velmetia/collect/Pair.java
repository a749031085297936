/*
 * Immutable holder of two values, exposed as public final fields.
 */
package com.velmetia.collect;

final class Pair<T1, T2> {
	public final T1 first;
	
	public final T2 second;
	
	Pair(T1 first, T2 second) {
		this.first = first;
		this.second = second;
	}
}
