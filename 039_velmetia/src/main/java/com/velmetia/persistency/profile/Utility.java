package com.velmetia.persistency.profile;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Property;

public class Utility {

	/**
	 * Requires a member end of a binary association, else throws IllegalArgumentException; the
	 * result is this end's own isComposite flag.
	 */
	public static boolean isComposedProperty(Property property){
		if (property.getAssociation() == null)
			throw new IllegalArgumentException("Property is not a member end.");
		Association ass = property.getAssociation();
		if (ass.getMemberEnds().size() != 2)
			throw new IllegalArgumentException("Can only handle ends of binary associations.");
		Property otherEnd = null;
		// Ends are compared by identity, so an association listing this property twice finds no
		// other end and throws below.
		for (Property end : ass.getMemberEnds()){
			if (end != property){
				otherEnd = end;
				break;
			}
		}
		if (otherEnd == null)
			throw new IllegalArgumentException("Did expect to find a member end other than the provided one.");
		return property.isComposite();
	}
	
	/**
	 * True when getPrimaryKeyConstraint finds any match under the same supportingOnly rule.
	 */
	public static boolean isPrimaryKey(Property property, Boolean supportingOnly) {
		Constraint primaryKeyConstraint = getPrimaryKeyConstraint(property, supportingOnly);
		if (primaryKeyConstraint != null)
			return true;
		else return false;
	}
	
	/**
	 * Scans only constraints packaged directly in the property's nearest package, and the first
	 * match wins.
	 */
	public static Constraint getPrimaryKeyConstraint(Property property, Boolean supportingOnly) {
		Package packageOfProperty = property.getNearestPackage();
		for (PackageableElement packageableElement : packageOfProperty.getPackagedElements()){	//iterate through all packageableElements to find the primaryKey constraint
			if (packageableElement instanceof Constraint){		//check if element is of type constraint
				Constraint constraint = (Constraint) packageableElement;
				if (constraint.getAppliedStereotype(StereotypeNames.PRIMARYKEY) != null){	//check if constraint has the primaryKey stereotype
					if (constraint.getConstrainedElements().contains(property)){	//check if the property is one of the constrainedElements
						// Null supportingOnly behaves like false, accepting constraints over
						// several elements.
						if (constraint.getConstrainedElements().size() == 1 || !Boolean.TRUE.equals(supportingOnly)){	//check for supporting constraints (if size>1)
							return constraint;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the PrimaryKey stereotype application, not the constraint. Variant 1 keeps
	 * single-element constraints, 2 keeps multi-element ones, and null or any other value keeps
	 * both.
	 */
	public static EObject getPrimaryKey(Classifier clazz, Long variant) {
		Package packageOfProperty = clazz.getNearestPackage();
		for (PackageableElement packageableElement : packageOfProperty.getPackagedElements()){	//iterate through all packageableElements to find the primaryKey constraint
			if (packageableElement instanceof Constraint){		//check if element is of type constraint
				Constraint constraint = (Constraint) packageableElement;
				if (constraint.getAppliedStereotype(StereotypeNames.PRIMARYKEY) != null){	//check if constraint has the primaryKey stereotype
					if (!constraint.getConstrainedElements().isEmpty()){
						if (!Long.valueOf(1).equals(variant) || constraint.getConstrainedElements().size() <= 1){ 	//if variant==1 >> excludes supporting constraints
							if (!Long.valueOf(2).equals(variant) || constraint.getConstrainedElements().size() != 1){ 	//if variant==2 >> excludes constraints on a single element
								boolean ownedByClassifier = true;
								for (Element elem : constraint.getConstrainedElements()){	//all constrained elements must be owned by the given classifier
									if (elem.getOwner() != clazz){
										ownedByClassifier = false;
										break;
									}
								}
								if (ownedByClassifier){
									return constraint.getStereotypeApplication(constraint.getAppliedStereotype(StereotypeNames.PRIMARYKEY));
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
}
