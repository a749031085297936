package com.velmetia.obf.util;

import com.velmetia.obf.graph.DataProvider;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Comparators built from the values that a data provider gives for the compared objects, and
 * sorting with them.
 */
public class Comparators {

	private Comparators() {
	}

	/**
	 * Orders objects by the Comparable values the provider gives for them.
	 */
	public static Comparator createComparator(final DataProvider values) {
		return new Comparator() {
			public int compare(Object a, Object b) {
				return ((Comparable) values.get(a)).compareTo(values.get(b));
			}
		};
	}

	/**
	 * Sorts the array; elements that compare equal keep their order.
	 */
	public static void sort(Object[] elements, Comparator comparator) {
		Arrays.sort(elements, comparator);
	}
}
