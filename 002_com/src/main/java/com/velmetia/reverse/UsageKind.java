/*
 * Enumerates the seven kinds of Java reference a usage can be, each with a short id that serves as
 * its title and the UML element class it refers to.
 */
package com.velmetia.reverse;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

import com.velmetia.usages.UsageSpec;

/**
 * Usage types available for references in Java
 */
public enum UsageKind implements UsageSpec {
    TYPE("type", Type.class),
    QUALIFIED_TYPE("qualifiedType", Type.class),
    OPERATION("operation", Operation.class),
    OPERATION_PARAMETER("parameter", Parameter.class),
    PROPERTY_ACCESSOR_1("property_accessor_1", Property.class),
    PROPERTY_ACCESSOR_2("property_accessor_2", Property.class),
    PROPERTY_ACCESSOR_3("property_accessor_3", Property.class);

    private final String usageName;
    private final Class<? extends Element> elementType;

    /**
     * The id given here is returned as the title and forms the end of the label.
     */
    private UsageKind(String usageId, Class<? extends Element> elementType) {
        usageName = usageId;
        this.elementType = elementType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return usageName;
    }

    @Override
    public String getKeyword() {
        // Every kind reports the same keyword.
        return "java";
    }

    @Override
    public Class<? extends Element> getElementType() {
        return elementType;
    }

    @Override
    public String getLabel() {
        // Prefixes the title with a fixed path, so OPERATION gives
        // "java/standard/Usages/operation".
        return "java/standard/Usages/" + getTitle();
    }

}
