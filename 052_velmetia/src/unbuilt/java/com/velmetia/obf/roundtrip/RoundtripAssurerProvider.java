package com.velmetia.obf.roundtrip;

/**
 * Provides a {@link RoundtripAssurer}
 *
 */
public interface RoundtripAssurerProvider {
	/**
	 * Supplies the RoundtripAssurer that a code generation session works with.
	 */
	RoundtripAssurer getRoundtripAssurer();
}
