package com.velmetia.obf.queue;

/**
 * Which entry templates a parse starts from; selects the order of the parse queue.
 */
public enum ScopeKind {
	ALL, ALL_BUT_LEGACY
}
