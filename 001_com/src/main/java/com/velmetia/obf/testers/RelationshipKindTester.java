package com.velmetia.obf.testers;

import com.velmetia.diagrams.tools.ToolInput;
import com.velmetia.obf.util.AdapterUtil;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.gef.EditPart;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Stereotype;

/**
 * A property tester used to determine whether two node-level types make sense
 * to connect. The property names one of the relationship kinds below; the
 * tester applies it to the elements of the source and target edit parts of a
 * tool input and compares the result with the expected value (an absent
 * expected value counts as <code>true</code>).
 * 
 */
public class RelationshipKindTester extends PropertyTester {
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object,
     * java.lang.String, java.lang.Object[], java.lang.Object)
     */
    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        // Stop if we're not in a Tool Input
        if ((receiver instanceof ToolInput)) {
            // Both end parts come from the tool input; either may adapt to a null element.
            final ToolInput input = (ToolInput) receiver;
            final EditPart source = input.getSourcePart();
            final EditPart target = input.getTargetPart();
            // Get the source/target elements from the Tool Input object and
            // invoke the corresponding predicate
            final Element sourceElement = AdapterUtil.adapt(source, Element.class);
            // A null element fails every instanceof check below, so each kind then returns false.
            final Element targetElement = AdapterUtil.adapt(target, Element.class);
            // valueOf needs the property to equal a constant name exactly, case included. Any
            // other string throws IllegalArgumentException, and a null property throws
            // NullPointerException.
            final Boolean result = RelationshipKind.valueOf(property).matches(sourceElement, targetElement);
            // See if the result matches what we expected to see
            if ((expectedValue == result)
                    || ((expectedValue == null) && ((result instanceof Boolean) && result.booleanValue()))
                    || ((expectedValue != null) && expectedValue.equals(result))) {
                return true;
            }
        }
        // Receivers that are not tool inputs always fail, whatever the expected value.
        return false;
    }

    /**
     * Gives each enum constant its own matches body, so that valueOf(property) selects the check
     * directly.
     */
    private interface KindPredicate {
        public Boolean matches(Element source, Element target);
    }

    /**
     * An enumerated type used to define valid combinations of relationships
     * types for the relationship kind test. Every item in this enumerator must
     * have a matching method.
     */
    public enum RelationshipKind implements KindPredicate {
        /**
         * A relationship kind that indicates that the source and target elements
         * are both {@link Classifier}s.
         */
        classifierToClassifier {
            // A Stereotype or Component is also a Classifier in UML2, so pairs matching
            // stereotypeToMetaclass or componentToComponent match here too.
            @Override
            public Boolean matches(Element sourceElement, Element targetElement) {
                if ((sourceElement instanceof Classifier) && (targetElement instanceof Classifier)) {
                    return true;
                }
                return false;
            }
        },
        /**
         * A relationship kind that indicates that the source and target elements
         * are both {@link Package}s.
         */
        packageToPackage {
            @Override
            public Boolean matches(Element sourceElement, Element targetElement) {
                // A Profile is a Package in UML2, so profiles match this kind as well.
                if ((sourceElement instanceof Package) && (targetElement instanceof Package)) {
                    return true;
                }
                return false;
            }
        },
        /**
         * A relationship kind that indicates that the source element is a
         * classifier and the target element is a package.
         */
        classifierToPackage {
            @Override
            public Boolean matches(Element sourceElement, Element targetElement) {
                if ((sourceElement instanceof Classifier) && (targetElement instanceof Package)) {
                    return true;
                }
                return false;
            }
        },
        /**
         * A relationship kind that indicates that the source element is a
         * package and the target element is a classifier.
         */
        packageToClassifier {
            @Override
            public Boolean matches(Element sourceElement, Element targetElement) {
                if ((sourceElement instanceof Package) && (targetElement instanceof Classifier)) {
                    return true;
                }
                return false;
            }
        },
        /**
         * A relationship kind that indicates a valid stereotyping relationship
         * (i.e., a stereotype applied to a metaclass).
         */
        stereotypeToMetaclass {
            @Override
            public Boolean matches(Element sourceElement, Element targetElement) {
                // Any Classifier is accepted as target; the check is on types only.
                if ((sourceElement instanceof Stereotype) && (targetElement instanceof Classifier)) {
                    return true;
                }
                return false;
            }
        },
        /**
         * A relationship kind that is valid when both endpoints are components.
         */
        componentToComponent {
            @Override
            public Boolean matches(Element sourceElement, Element targetElement) {
                if ((sourceElement instanceof Component) && (targetElement instanceof Component)) {
                    return true;
                }
                return false;
            }
        }
    }
}
