/*
 * Immutable holder for two values of independent types, set once in the constructor.
 */
package com.velmetia.collect.hooks;

final class Pair<T1,T2> {

	public final T1 first;
	public final T2 second;
	
	Pair(T1 t1, T2 t2){
		first = t1;
		second = t2;
	}
}
