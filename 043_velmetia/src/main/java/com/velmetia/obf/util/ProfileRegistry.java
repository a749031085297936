package com.velmetia.obf.util;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.uml2.uml.Profile;

/**
 * Registers the definitions of profiles, so that models applying a profile find its current
 * definition by namespace URI.
 */
public final class ProfileRegistry {
	private static final ProfileRegistry INSTANCE = new ProfileRegistry();

	private ProfileRegistry() {
	}

	public static ProfileRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Puts the profile's definition into the package registry of the profile's resource set, or
	 * into the global registry for a profile outside any resource set. An undefined profile is
	 * left alone.
	 */
	public void registerProfile(Profile profile) {
		EPackage definition = profile.getDefinition();
		if (definition == null) {
			return;
		}
		Resource resource = profile.eResource();
		ResourceSet resourceSet = (resource == null) ? null : resource.getResourceSet();
		(resourceSet == null ? EPackage.Registry.INSTANCE : resourceSet.getPackageRegistry())
				.put(definition.getNsURI(), definition);
	}
}
