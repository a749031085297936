/*
 * Maps UML element kinds to named filter categories, each with a display label. A constant accepts
 * an element whose runtime class is assignable to its element type but to none of its excluded
 * types. So CLASSES takes classifiers other than associations, data types and components, which
 * have their own constants, and ALL takes any Element.
 */
package com.velmetia.diagrams.filter;

import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Element;

public enum ElementCategory {

    CLASSES(Classifier.class, "Classes", Association.class, DataType.class, Component.class),
    PACKAGES(org.eclipse.uml2.uml.Package.class, "Packages"),
    DATATYPES(DataType.class, "Data Types"),
    ASSOCIATIONS(Association.class, "Associations"),
    ALL(Element.class, "All"),
    COMPONENTS(Component.class, "Components");

    private final String label;
    private final Class<? extends Element> elementType;
    private final Class<?>[] excludedTypes;

    private ElementCategory(Class<? extends Element> elementType, String label, Class<?>... excludedTypes) {
        this.label = label;
        this.elementType = elementType;
        this.excludedTypes = excludedTypes;
    }

    /**
     * Needs a non-null element; constants declared without excluded types get an empty array, so
     * only elementType decides.
     */
    public boolean accepts(Element element) {
        if (!elementType.isAssignableFrom(element.getClass())) {
            return false;
        }

        if (excludedTypes != null) {
            for (Class<?> t : excludedTypes) {
                if (t.isAssignableFrom(element.getClass())) {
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
