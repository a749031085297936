/*
 * Creates a UmlPackageHandler for each EPackage the inherited resolver asks for, so that
 * stereotype classifiers get stereotype handlers.
 */
package com.velmetia.obf.jz;

import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.obf.ecore.PackageClassHandlerFactory;
import com.velmetia.obf.ecore.PackageRegistryResolver;

import org.eclipse.emf.ecore.EPackage;

public class UmlPackageHandlerFactory extends PackageRegistryResolver {

	public UmlPackageHandlerFactory(DefaultFeatureAccessModule context, EPackage.Registry registry) {
		super(context, registry);
	}

	public UmlPackageHandlerFactory(DefaultFeatureAccessModule context) {
		super(context);
	}

    /* Overridden. */
    protected PackageClassHandlerFactory createPackageHandler(EPackage ePackage) {
        // Proxy packages are refused with an IllegalStateException that has no message, so they
        // must be resolved first.
        if (ePackage.eIsProxy())
            throw new IllegalStateException();
        return new UmlPackageHandler(featureAccess, ePackage);
    }

}
