/*
 * Package loader that also accepts older dotted package paths. When the normal lookup finds
 * nothing and the path has a '.' but neither '/' nor "::", it retries with every '.' replaced by
 * "::".
 */
package com.velmetia.emf;

import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.DefaultFeatureAccessModule;

@Deprecated
public class LegacyClassHandlerFactory extends EmfPackageLoader {

	public LegacyClassHandlerFactory(DefaultFeatureAccessModule context, ClassLoader cl) {
		super(context, cl);
	}

	public LegacyClassHandlerFactory(DefaultFeatureAccessModule context) {
		super(context);
	}

	@Override
	public ClassHandlerFactory getClassHandlerFactory(String path) {
		ClassHandlerFactory factory = super.getClassHandlerFactory(path);
		// For example "a.b.c" fails first and is retried as "a::b::c", while "a::b" or "x/y" gets
		// no second attempt.
		if (factory == null && path.indexOf('.') != -1 && path.indexOf('/') == -1 && path.indexOf("::") == -1) {
			// try to convert legacy package path to new EMF notation
			path = path.replace(".", "::");
			factory = super.getClassHandlerFactory(path);
		}
		return factory;
	}
}
