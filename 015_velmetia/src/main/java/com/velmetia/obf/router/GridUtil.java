package com.velmetia.obf.router;

/**
 * Rounding to a number of decimal places.
 */
class GridUtil {

	private GridUtil() {
	}

	static double floor(double value, int digits) {
		double f = Math.pow(10, digits);
		return Math.floor(value * f) / f;
	}

	static double ceil(double value, int digits) {
		double f = Math.pow(10, digits);
		return Math.ceil(value * f) / f;
	}

	static double round(double value, int digits) {
		double f = Math.pow(10, digits);
		return Math.rint(value * f) / f;
	}
}
