/*
 * Answers the expression property "profile" for UML packages. It is true only when the receiver is
 * a Package and a profile with the expected String value as its name is applied to it. Any other
 * receiver, value type or property gives false.
 */
package com.velmetia.emf.util;

import org.eclipse.core.expressions.PropertyTester;

public class ProfilePropertyTester extends PropertyTester {

	// Property name
	private static final String PROFILE = "profile";

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if (!(receiver instanceof org.eclipse.uml2.uml.Package
				&& expectedValue instanceof String)) {
			return false;
		}

		org.eclipse.uml2.uml.Package pkg = (org.eclipse.uml2.uml.Package)receiver;
		if(PROFILE.equals(property)) {
			return pkg.getAppliedProfile((String)expectedValue) != null;
		}

		return false;
		
	}

}
