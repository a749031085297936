package com.velmetia.obf.codegen.core;

/**
 * Hooks around the generation of a request; by default nothing is skipped or
 * removed and the callbacks do nothing.
 */
public abstract class GenerationAdapter<T> {

	/**
	 * Overriding one hook leaves the others at these defaults.
	 */
	public boolean canSkip(T request) {
		return false;
	}

	public boolean canRemove(T element) {
		return false;
	}

	public void onBeforeGenerate(T element) {
	}

	public void onAfterGenerate(T element) {
	}

}
