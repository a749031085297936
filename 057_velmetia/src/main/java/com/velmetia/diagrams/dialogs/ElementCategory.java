/*
 * Defines the UML element categories that a filter can offer. Each category pairs a display label
 * with one required type and zero or more excluded types. isIncluded accepts an element only when
 * its runtime class implements the required type and none of the excluded ones.
 */
package com.velmetia.diagrams.dialogs;

import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Element;

/**
 * Enumeration of categories of {@link Element}s that can be filtered on in the
 * {@link CategoryFilter}.
 */
public enum ElementCategory {
	/**
	 * CLASSES matches classifiers other than associations, data types and components. So a
	 * Component instance tests true for COMPONENTS but false here, while ALL accepts any Element.
	 */
	CLASSES(Classifier.class, "Classes", Association.class, DataType.class, Component.class),
	PACKAGES(org.eclipse.uml2.uml.Package.class, "Packages"),
	DATATYPES(DataType.class, "Data Types"),
	ASSOCIATIONS(Association.class, "Associations"),
	ALL(Element.class, "All"),
	COMPONENTS(Component.class, "Components");

	private final String label;
	private final Class<? extends Element> elementType;
	private final Class<?>[] excludedTypes;

	ElementCategory(Class<? extends Element> elemType, String label, Class<?>... exclusions) {
		this.label = label;
		this.elementType = elemType;
		this.excludedTypes = exclusions;
	}

	public boolean isIncluded(Element element) {
		if (!elementType.isAssignableFrom(element.getClass())) {
			return false;
		}
		if (excludedTypes != null) {
			for (Class<?> exclusion : excludedTypes) {
				if (exclusion.isAssignableFrom(element.getClass())) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	public String getLabel() {
		return label;
	}
}
