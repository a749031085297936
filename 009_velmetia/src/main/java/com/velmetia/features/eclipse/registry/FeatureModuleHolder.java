package com.velmetia.features.eclipse.registry;

import com.velmetia.features.AbstractFeatureModule;
import com.velmetia.features.FeatureContext;

public class FeatureModuleHolder extends AbstractFeatureModule implements FeatureAccessible {

	private FeatureContext accessModule;
	
	public FeatureModuleHolder() {
		super();
	}

	@Override
	public FeatureContext getAccessModule() {
		return accessModule;
	}

	/**
	 * Write-once: null throws NullPointerException, setting the same instance again does nothing,
	 * and a different instance throws IllegalStateException.
	 */
	@Override
	public void setAccessModule(FeatureContext accessModule) {
		if (accessModule == null) {
			throw new NullPointerException();
		} else if (this.accessModule != accessModule) {
			if (this.accessModule != null) {
				throw new IllegalStateException();
			} else {
				this.accessModule = accessModule;
			}
		}
	}
}
