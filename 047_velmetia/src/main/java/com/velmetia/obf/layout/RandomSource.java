package com.velmetia.obf.layout;

import java.util.Random;

/**
 * The random numbers of the layout algorithms; a seed makes a run repeatable.
 */
public class RandomSource extends Random {

	public RandomSource() {
	}

	public RandomSource(long seed) {
		super(seed);
	}

	/**
	 * count different numbers from from (inclusive) to to (exclusive), in random order.
	 */
	public int[] permutation(int count, int from, int to) {
		int[] all = new int[to - from];
		for (int i = 0; i < all.length; i++) {
			all[i] = from + i;
		}
		for (int i = 0; i < count; i++) {
			int j = i + nextInt(all.length - i);
			int t = all[i];
			all[i] = all[j];
			all[j] = t;
		}
		int[] result = new int[count];
		System.arraycopy(all, 0, result, 0, count);
		return result;
	}

	/**
	 * Puts the elements of the array in random order.
	 */
	public void shuffle(Object[] items) {
		for (int i = items.length - 1; i > 0; i--) {
			int j = nextInt(i + 1);
			Object t = items[i];
			items[i] = items[j];
			items[j] = t;
		}
	}
}
