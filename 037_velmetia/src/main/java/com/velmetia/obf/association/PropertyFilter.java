package com.velmetia.obf.association;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.classifieradapters.ClassifierSwitch;
import com.velmetia.diagrams.util2.VisibilityUtil;
import com.velmetia.uml.diagrams.classifier.AssociationEndPair;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.Extension2;
import com.velmetia.uml.diagrams.classifier.Generalization2;
import com.velmetia.uml.diagrams.classifier.Property2;

import java.util.Iterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Property;

/**
 * A filter for Property objects.
 */
public class PropertyFilter extends VisibilityUtil {

	/**
	 * PropertyFilter constructor.
	 */
	protected PropertyFilter() {
		super();
	}


	/**
	 * Test whether the given property represents an unconnected UML association.
	 *
	 * @param property The property to analyze
	 * @return <code>false</code> if the owner has an active connection for the
	 *  property's association, otherwise <code>true</code>
	 */
	public static boolean isUnconnectedAssociation(Property2 property) {

		// A property with no model element, or no association, counts as unconnected, so this
		// returns true.
		Property modelProperty = (Property) property.getModelElement();
		if (modelProperty != null) {
			Association assoc = modelProperty.getAssociation();
			if (assoc != null) {
				// Assumes the container is a Classifier2. Any other container type throws a
				// ClassCastException.
				Classifier2 owner = (Classifier2) property.eContainer();
				if (owner != null) {
					// Association ends and inherited members are checked for every owner. Usages
					// and extensions are checked only when the owner is an Extension2.
					if (containsElementFor(owner.getAssociationEnds(), assoc)
							|| containsElementFor(owner.getInheritedMembers(), assoc)) {
						return false;
					}
					if (owner instanceof Extension2) {
						if (containsElementFor(owner.getUsages(), assoc)
								|| containsElementFor(((Extension2) owner).getExtensions(), assoc)) {
							return false;
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Test whether the given property represents an unconnected UML association
	 * that is also not filtered by other criteria.
	 *
	 * @param property The property to analyze
	 * @return the given property represents an unconnected UML association that
	 *  is also not filtered by other criteria
	 */
	public static boolean isAssociationShown(Property2 property) {

		// Visibility is tested only for unconnected associations. A connected one always yields
		// false.
		return isUnconnectedAssociation(property) ? VisibilityUtil
				.isEffectivelyVisible(property) : false;
	}


	/**
	 * Test whether the first diagram element in the given list which references
	 * the given model element is an active connection.
	 *
	 * @param diagramElements A list of diagram elements
	 * @param modelElement A model element
	 * @return <code>true</code> if the first diagram element referencing the
	 *  model element is an active connection
	 */
	private static boolean containsElementFor(EList<? extends DiagramElement>
			diagramElements, EObject modelElement) {

		// search through all diagram elements
		for (Iterator<? extends DiagramElement> iter = diagramElements.iterator(); iter.hasNext();) {

			// the first diagram element referencing the given model element decides
			DiagramElement connectable = iter.next();
			// Compares by identity. Only the first match decides, even if a later element would be
			// active.
			if (modelElement == connectable.getModelElement()) {

				// check for an active connection
				Boolean isActive = (Boolean) new ClassifierSwitch() {
					public Boolean isValidAssociation(AssociationEndPair assoc) {
						Classifier2 source = assoc.getSource();
                        Classifier2 target = assoc.getTarget();
                        if (assoc.isDirected() && (source != null)
                                && source.isDirected() && (target != null) && target.isDirected()) {
							return Boolean.TRUE;
                        } else {
                            return Boolean.FALSE;
                        }
					}
					public Boolean isValidGeneralization(Generalization2 g) {
						Classifier2 general = g.getGeneral();
						Extension2 rsp = g.getExtension();
                        if (g.isDirected() && (general != null)
                                && general.isDirected() && (rsp != null) && rsp.isDirected()) {
							return Boolean.TRUE;
                        } else {
                            return Boolean.FALSE;
                        }
					}
					@Override
					public Object caseAssociationEndPair(AssociationEndPair assoc) {
						return isValidAssociation(assoc);
					}
					@Override
					public Object caseGeneralization2(Generalization2 g) {
						return isValidGeneralization(g);
					}
				}.doSwitch(connectable);
				return isActive.booleanValue();
			}
		}

		// An empty list, or no element for the model element, gives false.
		return false;
	}

}
