package com.velmetia.obf.curves;

/**
 * The keys under which the layout graph gives the layout's shared data.
 */
interface LayoutKeys {
	/**
	 * The {@link GroupLayout} of the graph's groups.
	 */
	Object GROUP_LAYOUT = "LayoutKeys.GROUP_LAYOUT";
}
