/*
 * Class-handler registry that also carries one access module, fixed once set.
 */
package com.velmetia.features.eclipse.registry;

import com.velmetia.features.ClassHandlerFactoryRegistry;
import com.velmetia.features.DefaultFeatureAccessModule;

public class FeatureModuleHolder extends ClassHandlerFactoryRegistry implements FeatureAccessible {

	private DefaultFeatureAccessModule accessModule;
	
	public FeatureModuleHolder() {
		super();
	}

	@Override
	public DefaultFeatureAccessModule getAccessModule() {
		return accessModule;
	}

	@Override
	public void setAccessModule(DefaultFeatureAccessModule accessModule) {
		// Null is rejected; setting the same module again does nothing, while a different one
		// after the first throws IllegalStateException.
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
