package com.velmetia.obf.jz;

import com.velmetia.features.i;
import com.velmetia.obf.jr.d;
import com.velmetia.obf.jr.m;

import org.eclipse.emf.ecore.EPackage;

public class UmlPackageHandlerFactory extends m {

	public UmlPackageHandlerFactory(i context, EPackage.Registry registry) {
		super(context, registry);
	}

	public UmlPackageHandlerFactory(i context) {
		super(context);
	}

    /* Overridden. */
    protected d a(EPackage ePackage) {
        // An unresolved proxy package is rejected with IllegalStateException, so only resolved
        // packages get a UmlPackageHandler.
        if (ePackage.eIsProxy())
            throw new IllegalStateException();
        return new UmlPackageHandler(apH, ePackage);
    }

}
