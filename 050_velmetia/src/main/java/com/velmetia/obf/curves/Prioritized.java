package com.velmetia.obf.curves;

/**
 * An entry that carries a priority of at least 1.
 */
interface Prioritized {
	int getPriority();
}
