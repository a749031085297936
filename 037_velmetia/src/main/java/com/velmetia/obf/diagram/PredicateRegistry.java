package com.velmetia.obf.diagram;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;
import com.velmetia.uml.diagrams.classifier.AssociationEndPair;
import com.velmetia.uml.diagrams.classifier.Association2;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.Package;

import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Property;

/**
 * Holds static predicates that match model elements together with their owners.
 */
public class PredicateRegistry extends com.velmetia.obf.common.BaseRegistry {

	/**
	 * Matches any UML2 classifier that is not a behavior, if its owner is
	 * eligible.
	 */
	public static class ClassifierMatcher implements com.velmetia.obf.mapping.Predicates.Predicate {

		/*
		 * Implements com.velmetia.obf.mapping.Predicates.Predicate.
		 */
		public boolean matches(Object inObject, Object predicateOwner) {

			if (inObject instanceof Classifier) {
				// UML2 behaviors are classifiers too, so they are excluded here. Non-classifiers
				// never match, whatever the owner.
				return !(inObject instanceof Behavior) && isEligibleOwner(predicateOwner);
			}

			return false;
		}


		/**
		 * Test whether the given element is an eligible owner: no owner, a
		 * diagram, a classifier node or a package.
		 *
		 * @param element An element representing an owner
		 * @return <code>true</code> if the element may be this owner
		 */
		protected boolean isEligibleOwner(Object element) {
			// A null owner counts as eligible, so elements without an owner match.
			return (element == null) || (element instanceof DiagramGraph)
			 		|| (element instanceof Classifier2)
					|| (element instanceof Package);
		}
	}

	/**
	 * Matches any UML2 classifier that is not a behavior, if its owner is
	 * not eligible.
	 */
	public static class InvertedClassifierMatcher extends ClassifierMatcher {

		/*
		 * Overrides method from ClassifierMatcher
		 */
		@Override
		protected boolean isEligibleOwner(Object element) {
			// Inverts only the owner test. Behaviors and non-classifiers still never match, and a
			// null owner now fails.
			return !super.isEligibleOwner(element);
		}
	}


	/**
	 * Matches property objects owned by a classifier or association node, or
	 * by an association end node if the property is an association end.
	 */
	public static class PropertyEndMatcher implements com.velmetia.obf.mapping.Predicates.Predicate {

		/*
		 * Implements com.velmetia.obf.mapping.Predicates.Predicate.
		 */
		public boolean matches(Object inObject, Object inOwner) {

            // Classifier2 and Association2 owners accept any Property. An AssociationEnd owner
            // only accepts a property whose association end is non-null.
            return ((inObject instanceof Property)
  				&& ((inOwner instanceof Classifier2)
  					|| (inOwner instanceof Association2)
  					|| ((inOwner instanceof AssociationEnd)
  							&& (((Property) inObject).getAssociationEnd()
  							!= null))));
		}
	}

	/**
	 * Matches a property of an association that is owned by an association end pair.
	 */
	public static class PropertyAssociationMatcher implements com.velmetia.obf.mapping.Predicates.Predicate {

		/*
		 * Implements com.velmetia.obf.mapping.Predicates.Predicate.
		 */
		public boolean matches(Object in, Object inOwner) {
			// All three conditions are required. A property without an association never matches.
			if (in instanceof Property && inOwner instanceof AssociationEndPair &&
					((Property)in).getAssociation() != null) {
				return true;
			}

			return false;
		}
	}

	/**
	 * Matches a parameter that is not the return parameter of its operation (which is the
	 * operation's return type, not one of its parameters).
	 */
	public static class ParameterMatcher implements com.velmetia.obf.mapping.Predicates.Predicate {

		public boolean matches(Object in, Object inOwner) {
			return in instanceof Parameter && ((Parameter) in).getDirection() != ParameterDirectionKind.RETURN_LITERAL;
		}
	}
}
