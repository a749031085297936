package com.velmetia.obf.testers;

import com.velmetia.emf.util.UmlLabUtil;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;

/**
 * A property tester used to determine whether an element belongs to or below a
 * UML profile in the containment hierarchy.
 * 
 */
public class ProfileTester extends PropertyTester {
	
	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        final boolean match = "profileOrElementInProfile".equals(property) && //$NON-NLS-1$
                (receiver instanceof Element);
        if (match) {
            final Element element = (Element) receiver;
            // A profile passes without looking up its root package.
            if (element instanceof Profile) {
                return true;
            }
            final Package elementPkg = UmlLabUtil.getRootPackage(element.eResource());
            // Otherwise the element passes only when its root package is a profile. The expected
            // value and args are ignored.
            return elementPkg instanceof Profile;
        }
        return false;
    }
}
