/*
 * Class-handler factory that also reports the packages it serves, its default packages, and the
 * access module it is bound to.
 */
package com.velmetia.features.eclipse.registry;

import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.DefaultFeatureAccessModule;

public interface PackageClassHandlerFactory extends ClassHandlerFactory {
	
	public FeatureAccessModule getFeatureAccessModule();
	public void setAccessModule(DefaultFeatureAccessModule accessModule);

	public String[] getPackages();

	public String[] getDefaultPackages();
}
