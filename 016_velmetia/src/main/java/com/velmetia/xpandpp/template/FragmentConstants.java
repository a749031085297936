package com.velmetia.xpandpp.template;

/**
 * This class holds naming constants for fragment generation.
 * 
 */
public final class FragmentConstants {

	/**
	 * Prefix of fragment names.
	 */
	public static final String FRAGMENT_PREFIX = "_FRG_";

	/**
	 * The fragment keyword.
	 */
	public static final String FRAGMENT_KEYWORD = "fragment";

	/**
	 * The name of the member fragment tuple class.
	 */
	public static final String MEMBER_FRAGMENT_TUPLE = "MemberFragmentTuple";
}
