package com.velmetia.obf.util;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.ObjectList;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Comparisons of numbers and stable sorts of arrays and lists.
 */
public final class ComparisonUtil {

	/**
	 * Marks a comparator written for these sorts.
	 */
	public interface Marker {
	}

	private ComparisonUtil() {
	}

	public static int compare(int a, int b) {
		return a < b ? -1 : (a > b ? 1 : 0);
	}

	public static int compare(double a, double b) {
		return a < b ? -1 : (a > b ? 1 : 0);
	}

	public static int compare(float a, float b) {
		return a < b ? -1 : (a > b ? 1 : 0);
	}

	public static int compare(long a, long b) {
		return a < b ? -1 : (a > b ? 1 : 0);
	}

	public static int compareInts(int a, int b) {
		return compare(a, b);
	}

	public static int compareDoubles(double a, double b) {
		return compare(a, b);
	}

	/**
	 * Sorts a[from] to a[to - 1] (stable).
	 */
	public static void sort(Object[] a, int from, int to, Comparator c) {
		Arrays.sort(a, from, to, c);
	}

	public static void sort(Object[] a, Comparator c) {
		Arrays.sort(a, c);
	}

	public static void sortRange(Object[] a, int from, int to, Comparator c) {
		sort(a, from, to, c);
	}

	public static void sortArray(Object[] a, Comparator c) {
		sort(a, c);
	}

	public static void sort(List list, Comparator c) {
		Collections.sort(list, c);
	}

	public static void sort(ObjectList list, Comparator c) {
		list.sort(c);
	}

	/**
	 * Orders elements by the double value the map gives them.
	 */
	public static Comparator angleComparator(final DataMap2 values) {
		return new Comparator() {
			public int compare(Object o1, Object o2) {
				return ComparisonUtil.compare(values.getDouble(o1), values.getDouble(o2));
			}
		};
	}
}
