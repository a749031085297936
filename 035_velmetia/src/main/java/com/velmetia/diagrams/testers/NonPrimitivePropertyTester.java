package com.velmetia.diagrams.testers;

import com.velmetia.obf.util.ClassifierUtil;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.uml2.uml.Property;

/**
 * Property tester to check if a property has a non-primitive type.
 */
public class NonPrimitivePropertyTester
        extends PropertyTester {

    /**
     * The constructor.
     */
    public NonPrimitivePropertyTester() {
    }

    /**
     * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object,
     *      java.lang.String, java.lang.Object[], java.lang.Object)
     */
    public boolean test(Object receiver, String property, Object[] args,
            Object expectedValue) {
        // Only "propertyWithNonPrimitiveType" on a UML Property receiver is answered; every other
        // combination yields false, and expectedValue is not consulted.
        if ("propertyWithNonPrimitiveType".equals(property)) {
            if (receiver instanceof Property) {
                Property p = (Property) receiver;
                return ClassifierUtil.hasNonPrimitiveType(p);
            }
        }
        return false;
    }

}
