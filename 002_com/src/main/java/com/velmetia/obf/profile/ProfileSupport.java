package com.velmetia.obf.profile;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Profile;

/**
 * Finds the code generation profile of a model element.
 */
public final class ProfileSupport {

	private ProfileSupport() {
	}

	/**
	 * The UMLLab profile applied to the element's package or to a package that nests it; null when
	 * the element lies in no package or none of them applies the profile.
	 */
	public static Profile findProfile(final Element element) {
		final org.eclipse.uml2.uml.Package pkg = element.getNearestPackage();
		return pkg == null ? null : pkg.getAppliedProfile(ProfileConstants.PROFILE_NAME, true);
	}
}
