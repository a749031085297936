/*
 * Pluggable equality and hashing for values of type T.
 */
package com.velmetia.obf.pg;

public interface Equator<T>
{
	boolean equals( T x1, T x2 );
	int hashCode( T x );
}
