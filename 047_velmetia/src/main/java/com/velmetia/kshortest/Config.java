package com.velmetia.kshortest;

/**
 * Switches read by the algorithms of this package; all are off (0).
 */
public final class Config {
	public static int flag;
	public static int GUARD;
	public static int bailOut;

	private Config() {
	}
}
