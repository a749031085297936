package com.velmetia.obf.ecore;

import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.DefaultFeatureAccessModule;

/**
 * Deprecated. Namespace names that use dots as package separators are
 * retried with '::' as separator when they cannot be resolved directly.
 */
@Deprecated
public class LegacyClassHandlerFactory extends EcorePackageModule {

	public LegacyClassHandlerFactory(DefaultFeatureAccessModule featureAccessModule, ClassLoader classLoader) {
		super(featureAccessModule, classLoader);
	}

	public LegacyClassHandlerFactory(DefaultFeatureAccessModule featureAccessModule) {
		super(featureAccessModule);
	}

	/**
	 * Tries the name as given first. Only when that fails, and the name contains dots but no '/'
	 * or "::", is it retried with each dot replaced, so "a.b.c" becomes "a::b::c".
	 */
	@Override
	public ClassHandlerFactory getClassHandlerFactory(String qualifiedNamespaceName) {
		ClassHandlerFactory result = super.getClassHandlerFactory(qualifiedNamespaceName);
		if (result == null && qualifiedNamespaceName.indexOf('.') != -1 && qualifiedNamespaceName.indexOf('/') == -1 && qualifiedNamespaceName.indexOf("::") == -1) {
			result = super.getClassHandlerFactory(qualifiedNamespaceName.replace(".", "::"));
		}
		return result;
	}

}
