package com.velmetia.diagrams.testers;

import com.velmetia.uml.diagrams.classifier.Classifier2;

import org.eclipse.core.expressions.PropertyTester;

/**
 * A property tester to test if a UML object is not a classifier
 */
public class NonClassifierTester
        extends PropertyTester {

    /**
     * The constructor.
     */
    public NonClassifierTester() {
    }

    /**
     * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object,
     *      java.lang.String, java.lang.Object[], java.lang.Object)
     */
    public boolean test(Object receiver, String property, Object[] args,
            Object expectedValue) {
        // The property name, args and expected value are not consulted; any receiver that is not a
        // Classifier2 passes, including null.
        return !(receiver instanceof Classifier2);

    }

}
