package com.velmetia.presenter;

/**
 * Which children of a result tree node are shown: all of them, only valid ones, only complete
 * ones, or only those that pass the active filter.
 */
public enum FilterMode {
	ALL, VALIDS, COMPLETES, FILTERED
}
