/*
 * QVTo blackbox queries that retype a value between any and collection by casts alone, without
 * copying or converting it.
 */
package com.velmetia.qvto.util;

import java.util.Collection;

import org.eclipse.m2m.qvt.oml.blackbox.java.Operation;

public class CollectionUtil {

	@Operation(contextual = true, kind = Operation.Kind.QUERY)
	public static <T, T2> Collection<T2> asCollection(T object) {
		@SuppressWarnings("unchecked")
		Collection<T2> result = (Collection<T2>) object;
		return result;
	}

	/**
	 * No runtime check happens here, because the target type is erased.
	 */
	@Operation(contextual = true, kind = Operation.Kind.QUERY)
	public static <T, T2> T2 asAny(Collection<T> collection) {
		@SuppressWarnings("unchecked")
		T2 result = (T2) collection;
		return result;
	}
}
