package com.velmetia.obf.store;

/**
 * Holds the change store of the running workbench.
 */
public class StoreHolder {

	private static final StoreHolder INSTANCE = new StoreHolder();

	private final ChangeStore changeStore = new ChangeStore();

	public static StoreHolder getInstance() {
		return INSTANCE;
	}

	public ChangeStore getChangeStore() {
		return changeStore;
	}
}
